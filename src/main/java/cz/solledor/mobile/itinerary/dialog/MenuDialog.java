/*
 * Menu dialog that lists its items through MenuAdapter, which receives the dialog itself;
 * getDialogId and getListener expose the dialog's id and listener. A static lastId guards show:
 * while a menu with some id is shown, another show with the same id is ignored. onDismiss resets
 * lastId to -1 so that id can be shown again. onResume caps the window width at 450 dp.
 */
package cz.solledor.mobile.itinerary.dialog;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.util.ScreenUtil;
import cz.solledor.mobile.itinerary.widget.MenuAdapter;

import java.util.ArrayList;

import nil.android.dialog.BaseDialog;

public class MenuDialog extends BaseDialog {


    public ArrayList items;
    /**
     * Id of the menu currently shown, shared by all instances; -1 when none is shown. It is set in
     * show and reset in onDismiss.
     */
    public static int lastId=-1;
    public int dialogId;

    public static MenuDialog newInstance(int id, ArrayList items, OnButtonClickListener listener) {

        Bundle args = newInstace(listener);
        args.putInt("id", id);
        args.putParcelableArrayList("list", items);

        MenuDialog dialog = new MenuDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // items and dialogId are taken from the arguments here so onCreateView can build the list.
        Bundle args = getArguments();
        items = (ArrayList)args.getSerializable("list");
        dialogId = args.getInt("id");

        int style = STYLE_NO_TITLE, theme = R.style.esMenuDialog;
        setStyle(style, theme);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView rootView = (ListView) inflater.inflate(R.layout.dialog_menu, container, false);

        // Removes the window title in addition to the no-title style.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        MenuAdapter menuAdapter = new MenuAdapter(this, items);
        rootView.setAdapter(menuAdapter);

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        lastId = -1;
        super.onDismiss(dialog);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // onCreate has not run yet, so the id is read from the arguments here.
        dialogId = getArguments().getInt("id");
        // For example, if show is called twice with id 5 before a dismissal, the first call sets
        // lastId to 5 and shows the dialog, and the second sees 5 and does nothing.
        if (dialogId!=lastId) {
            lastId = dialogId;
            super.show(manager, tag);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // Only a window wider than 450 dp is narrowed, to exactly 450 dp. Narrower windows keep
        // their width. A width given as a layout constant (wrap or match) counts as the display's.
        int width = params.width < 0 ? ScreenUtil.getDisplaySize(getActivity()).x : params.width;
        // For example, a window of 540 dp is set to 450 dp, while one of 360 dp keeps its width.
        if (ScreenUtil.pxToDp(getActivity(), width)>450) {
            params.width = (int)ScreenUtil.dpToPx(getActivity(), 450);
            getDialog().getWindow().setAttributes(params);
        }
    }

    public int getDialogId() {
        return dialogId;
    }

    /**
     * Exposes the listener set by newInstance to code that holds the dialog.
     */
    public OnButtonClickListener getListener() {
        return this.listener;
    }
}
