// Stand-in for androidx.appcompat (not served by the registries here): only the members this project calls,
// handing on to android.app.AlertDialog. A list (setItems/setAdapter) is shown as a ListView in the dialog's view.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * This stub extends the framework AlertDialog, whereas the androidx AlertDialog extends
 * AppCompatDialog.
 */
public class AlertDialog extends android.app.AlertDialog {
    private ListView listView;

    protected AlertDialog(Context context) {
        super(context);
    }

    @Override
    public ListView getListView() {
        return listView != null ? listView : super.getListView();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int iconId;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private View view;
        private ListAdapter adapter;
        private DialogInterface.OnClickListener itemListener;
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener onCancelListener;
        private DialogInterface.OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(context.getText(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** The list as with the framework dialog: a click hands the position to the listener and dismisses. */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            return setAdapter(new ArrayAdapter<>(context, android.R.layout.select_dialog_item, items), listener);
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            this.adapter = adapter;
            this.itemListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context);
            if (title != null) dialog.setTitle(title);
            if (iconId != 0) dialog.setIcon(iconId);
            if (message != null) dialog.setMessage(message);
            int[] which = { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL };
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] != null) dialog.setButton(which[i], buttonTexts[i], buttonListeners[i]);
            }
            if (adapter != null) {
                dialog.listView = new ListView(dialog.getContext());
                dialog.listView.setAdapter(adapter);
                if (itemListener != null) {
                    dialog.listView.setOnItemClickListener((parent, v, position, id) -> {
                        itemListener.onClick(dialog, position);
                        dialog.dismiss();
                    });
                }
            }
            // Items go into a ListView that is set as the dialog's custom view, so when setView
            // was also called only that view shows and the list is dropped. The androidx dialog
            // puts its list in its own content area and can show a custom view beside it.
            dialog.setView(view != null ? view : dialog.listView);
            dialog.setCancelable(cancelable);
            if (cancelable) dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(onCancelListener);
            dialog.setOnDismissListener(onDismissListener);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
