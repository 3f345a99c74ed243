package unnamed;

public interface ViewListener {

    void setBusy(boolean busy);

    void showEntry(String nick, int recipient, String sender, String message, boolean update);

    void showAlert(String title, String text, String fileName, String image);

    void setChecked(String fileName, boolean checked);

    void showText(String fileName);

    void showError(String text);

    void showInfo(String text);

    void showWarning(String text);

    void showDialog(String text, BlockedContact blockedUser);
}
