package net.evvotec.lib;

/**
 * What an activity hosting the app's screens offers to shared code: connection warnings, the working bar and
 * alert dialogs.
 */
public interface CommonAppInterface {
    void warningNoConnection();

    void warningConnectionFailed();

    void hideWarning();

    void showWorkingBar();

    void hideWorkingBar();

    void showAlertDialog(int resTitle, int resText);

    void showAlertDialog(int resTitle, String text);
}
