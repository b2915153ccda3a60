/*
 * Yes/no alert dialog that reports the chosen button and its dialog id to the listener resolved by
 * BaseDialog. For dialog id 2 it also runs a five-second countdown shown under the message, which
 * confirms on its own when it ends; either button cancels the countdown, and pausing stops it.
 */
package nil.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;

import cz.solledor.mobile.itinerary.R;

public class ConfirmDialog extends BaseDialog {
    public int dialogId;
    public CountDownTimer downTimer;

    public static ConfirmDialog newInstance(int dialogId, String title, String message, String listenerFragTag) {
        Bundle args = newInstace(listenerFragTag);
        args.putInt("id", dialogId);
        args.putString("title", title);
        args.putString("message", message);
        ConfirmDialog i = new ConfirmDialog();
        i.setArguments(args);
        return i;
    }

    public static ConfirmDialog newInstance(int dialogId, String title, String message, BaseDialog.OnButtonClickListener listener) {
        Bundle args = newInstace(listener);
        args.putInt("id", dialogId);
        args.putString("title", title);
        args.putString("message", message);
        ConfirmDialog i = new ConfirmDialog();
        i.setArguments(args);
        return i;
    }

    public static ConfirmDialog newInstance(int dialogId, String message, BaseDialog.OnButtonClickListener listener) {
        Bundle args = newInstace(listener);
        args.putInt("id", dialogId);
        args.putString("message", message);
        ConfirmDialog i = new ConfirmDialog();
        i.setArguments(args);
        return i;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        dialogId = args.getInt("id");
        String title = args.getString("title");

        final String message = args.getString("message");
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        // Ticks about once a second from 5000 ms; the shown number is whole seconds left rounded
        // down, so 3400 ms left shows 3. On finish it reports the positive button as if tapped and
        // dismisses the dialog.
        downTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                dialog.setMessage(message + "\n" + getString(R.string.again_in) + " " + String.valueOf(millisUntilFinished / 1000).concat(getString(R.string.second)));
            }

            public void onFinish() {
                dialog.setMessage(message + "\n" + getString(R.string.again_in) + " " + String.valueOf(0).concat(getString(R.string.second)));
                if (listener != null) listener.dialogOnBtnClickListener(dialogId, ConfirmDialog.this, DialogInterface.BUTTON_POSITIVE);
                dismiss();
            }
        };

        // Cancelling first keeps the countdown from also reporting a positive result after this
        // click.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downTimer.cancel();
                        if (listener != null) listener.dialogOnBtnClickListener(dialogId, ConfirmDialog.this, DialogInterface.BUTTON_POSITIVE);
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downTimer.cancel();
                        if (listener != null) listener.dialogOnBtnClickListener(dialogId, ConfirmDialog.this, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
        if (title != null) dialog.setTitle(title);
        // The plain message is set here; each countdown tick then replaces it with the message
        // plus the remaining time. With no title argument, as from the three-argument factory, no
        // title is set.
        if (message != null) dialog.setMessage(message);
        return dialog;
    }

    @Override
    public void onPause() {
        if (downTimer != null) downTimer.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (downTimer != null) {
            // start() begins again from the full five seconds, so a dialog paused and resumed
            // restarts its countdown rather than continuing it; id 2 is the id FragmentDownloader
            // gives its try-again dialog.
            if (dialogId == 2) {
                downTimer.start();
            }
        }
    }
}
