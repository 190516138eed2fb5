package app.userdata;

/**
 * Logs the outcome of the afid request.
 */
class AfidCallback extends FirebaseIdCallback {

	AfidCallback(UserDataManager dataManager) {
		super(dataManager, "afid");
	}
}
