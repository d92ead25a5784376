package host;

import kd.bos.form.IFormView;

/**
 * The host's form view for a job: what the code shows to the user is recorded.
 */
public class FormView implements IFormView {

    @Override
    public void showTipNotification(String message) {
        Host.record("IFormView.showTipNotification", message);
    }
}
