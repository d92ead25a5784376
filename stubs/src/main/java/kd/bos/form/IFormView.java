package kd.bos.form;

/**
 * Stand-in for the host's form view: what the code shows to the user.
 */
public interface IFormView {
    void showTipNotification(String message);
}
