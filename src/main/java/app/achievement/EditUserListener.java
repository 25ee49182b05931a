package app.achievement;

/**
 * The screen that hosts the account form and goes on once the account is done.
 */
public interface EditUserListener {

    void onCycleLogin(String cycleUserName);

    void onContinue();

    void onPlaybackStop();
}
