/*
 * A static facade that forwards log reports to ReportManager. Each method takes a Context, either
 * from the caller or from AnalysisController. When that Context is null it reports nothing and
 * returns false. The deprecated overloads take the Context from the caller, and the others read it
 * from the controller, so those need the SDK to be initialized first. The outer listener is stored
 * here and handed to ReportManager only by the three-argument logReport.
 */
package com.zaltavik.zflog;

import android.content.Context;

import report.core.ReportManager;
import analysis.controller.AnalysisController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.ext.ZFReporterOuterListener;

import java.util.HashMap;

/**
 * This Class contains all method to let developer can call by self / 
 * 该类包含所有可以让开发人员自己调用的日志上报方法.
 *
 */
public class ZFLogReport {
	
	/**
	 * Set by setOuterListener and passed on only when non-null, so setting null does not clear a
	 * listener already given to ReportManager.
	 */
	private static ZFReporterOuterListener outerListener;

	public static ZFReporterOuterListener getOuterListener() {
		return outerListener;
	}

	/**
	 * log report with specific game id /
	 * 根据具体的游戏id来上报日志.
	 * @deprecated the game id is not necessary any more
	 */
	@Deprecated
	public static boolean logReport(Context context, String gameId, String key,
			String value, String extras) {
		// A null context is logged only when verbose logging is on.
		if (context == null) {
			if (ALYSDKConstant.sVerboseLog) {
				Logger.logDebug("logReportRequest can't run normally, because the context is null.");
			}
			return false;
		}
		if (ALYSDKConstant.sDebugLog) {
			Logger.logDebug("Method deprecated, gameId is not necessary any more, use logReportRequest method without gameId");
		}
		// gameId is passed after key here, though this method takes gameId first. The boolean
		// result comes from ReportManager.
		return ReportManager.getInstance().logReportWithGameId(context, key, gameId, value, extras);
	}
	
	/**
	 * <p>log report, support extra parameters.</p>
	 * <p>上报日志，同时支持扩展参数.</p>
	 */
	public static boolean logReportWithExtraMap(String key, String value,
			String extras, HashMap<String, String> extraParams) {
		// A null context from the controller means the SDK has not been initialized.
		Context context = AnalysisController.getInstance().getContext();
		if (context == null) {
			Logger.logError("The  TASDK is not inited, the context can't be null.");
			return false;
		}
		return ReportManager.getInstance().logReportWithExtras(context, key, value, extras, extraParams);
	}
	
	/**
	 * <p>log report with specific game id.</p>
	 * <p>根据游戏id来日志上报.</p>
	 */
	@Deprecated
	public static boolean logReportWithServer(Context context, String gameId,
			String key, String value, String extras) {
		if (context == null) {
			if (ALYSDKConstant.sVerboseLog) {
				Logger.logDebug("logReportWithServerRequest can't run normally, because the context is null.");
			}
			return false;
		}
		// ReportManager's result is not returned, so true means only that the call was made.
		ReportManager.getInstance().logReportWithServer(context, key, gameId, value, extras);
		return true;
	}
	
	public static boolean logReportWithServerAndExtraMap(String gameId,
			String key, String value, String extras, HashMap<String, String> extraParams) {
		Context context = AnalysisController.getInstance().getContext();
		if (context == null) {
			Logger.logError("The  TASDK is not inited, the context can't be null.");
			return false;
		}
		// Same as logReportWithServer without a context, plus the extra parameter map; true means
		// only that the call was made.
		ReportManager.getInstance().logReportWithParams(context, key, gameId, value, extras, extraParams);
		return true;
	}

	public static void setOuterListener(ZFReporterOuterListener listener) {
		outerListener = listener;
	}
	
	
	/**
	 * ReportManager holds the listener given here.
	 */
	protected static void registerReportListener(ZFReportListener listener) {
		ReportManager.getInstance().setReportListener(listener);
	}
	
	/**
	 * The non-deprecated form of logReportWithServer; it takes its context from the controller.
	 */
	public static boolean logReportWithServer(String gameId, String key, String value, String extras) {
		Context context = AnalysisController.getInstance().getContext();
		if (context == null) {
			Logger.logError("The  TASDK is not inited, the context can't be null.");
			return false;
		}
		ReportManager.getInstance().logReportWithServer(context, key, gameId, value, extras);
		return true;
	}


	/**
	 * log report, DONOT need to input game id any more,
	 * just pass key,value,extras. / 
	 * 上报，不需要输入游戏id，仅需要传入key,value,extras即可.
	 * @deprecated use the method without context instead
	 */
	@Deprecated
	public static boolean logReport(Context context, String key,
			String value, String extras) {
		if (context == null) {
			if (ALYSDKConstant.sVerboseLog) {
				Logger.logDebug("logReportRequest can't run normally, because the context is null.");
			}
			return false;
		}
		if (ALYSDKConstant.sDebugLog) {
			Logger.logDebug("Method deprecated, gameId is not necessary any more, use logReportRequest method without gameId");
		}
		// Unlike the three-argument form below, this does not pass the outer listener to
		// ReportManager.
		return ReportManager.getInstance().logReportSimple(context, key, value, extras);
	}
	
	/**
	 * log report using key,value,extras / 
	 * 使用key,value,extras来上报.
	 */
	public static boolean logReport(String key, String value, String extras) {
		Context context = AnalysisController.getInstance().getContext();
		if (context == null) {
			Logger.logError("The  TASDK is not inited, the context can't be null.");
			return false;
		}
		// The listener is set again on every call, so a listener changed through setOuterListener
		// takes effect at the next report.
		if (null != outerListener) {
			ReportManager.getInstance().setOuterListener(outerListener);
		}
		return ReportManager.getInstance().logReportSimple(context, key, value, extras);
	}
	
}
