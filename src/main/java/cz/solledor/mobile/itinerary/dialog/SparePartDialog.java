/*
 * Edits one spare part in a dialog: its quantity, an optional description, and a bitmask flag
 * shown as one checkbox row per supplied SparePartFlag. newInstance stores the part, the flag list
 * and two switches in the arguments, and onCreateView reads them and builds the view. Save runs
 * validate and then either reports the positive button to the listener or shows the errors.
 * getSparePart reads the edited values back from the views, so it needs the view built by
 * onCreateView. Validation errors survive recreation through the saved instance state.
 */
package cz.solledor.mobile.itinerary.dialog;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.SparePart;
import cz.solledor.mobile.itinerary.model.SparePartFlag;

import java.util.ArrayList;

import nil.android.dialog.BaseDialog;
import nil.android.widget.CheckBox;

public class SparePartDialog extends BaseDialog {
    private SparePart sparePart;

    private ArrayList<String> errorList;

    private TextView errors;

    private ArrayList sparePartflags;

    private View rootView;

    /**
     * Same as the full overload, with the description shown and the quantity checked against
     * stock.
     */
    public static SparePartDialog newInstance(SparePart sparePart, ArrayList sparePartflags, OnButtonClickListener listener) {
        Bundle bundle=BaseDialog.newInstace(listener);
        bundle.putParcelable("spare_part", sparePart);
        bundle.putParcelableArrayList("spare_part_flags", sparePartflags);
        bundle.putBoolean("showDescript",true);
        bundle.putBoolean("checkQuantity",true);
        final SparePartDialog f = new SparePartDialog();
        f.setArguments(bundle);

        return f;
    }

    public static SparePartDialog newInstance(SparePart sparePart, ArrayList sparePartFlags, boolean showDescript, boolean checkQuantity, OnButtonClickListener listener) {
        Bundle bundle=BaseDialog.newInstace(listener);
        bundle.putParcelable("spare_part", sparePart);
        bundle.putParcelableArrayList("spare_part_flags", sparePartFlags);
        bundle.putBoolean("showDescript",showDescript);
        bundle.putBoolean("checkQuantity",checkQuantity);
        final SparePartDialog f = new SparePartDialog();
        f.setArguments(bundle);

        return f;
    }

    /**
     * Copies the quantity, description and checked flag boxes from the view into the part and
     * returns it. The quantity text must parse, because Float.parseFloat throws on empty or
     * non-numeric text; the save button reaches the listener only after validate has accepted it.
     */
    public SparePart getSparePart(){
        // For an unassigned part (assign id 0), the field is replaced by a new SparePart built
        // from the same values before the setters below run.
        if(sparePart.getAssignId()==0){
            sparePart=new SparePart(sparePart.getSparePartId(),sparePart.getAssignId(),sparePart.getName(),sparePart.getDescription(),sparePart.getQuantity(),sparePart.getGpsUnitId(),sparePart.getCode(),sparePart.getExternalId(),sparePart.getType(),sparePart.getTransferId(),sparePart.getComment(),sparePart.getFlag());
        }
        TextView tvQuantity=rootView.findViewById(R.id.quantity);
        String quantityText=tvQuantity.getText().toString();

        TextView tvDescription=rootView.findViewById(R.id.description);
        String description=tvDescription.getText().toString();

        // Sum the bit values of all checked flag boxes
        LinearLayout flags = rootView.findViewById(R.id.spare_parts_flags_layout);
        Integer rowCount=flags.getChildCount();
        int flagSum=0;
        // Each row built in onCreateView holds a title and a checkbox whose value is its bit. For
        // example, checked boxes for bits 1 and 4 give flagSum 5, whatever flag the part had
        // before.
        for(int row=0;row<rowCount;row++){
            View spareFlagRow= flags.getChildAt(row);
            Log.e("Box row",spareFlagRow.toString());
            if(spareFlagRow instanceof LinearLayout){

                ViewGroup layout=(ViewGroup)spareFlagRow;
                for(int i=0;i<layout.getChildCount();i++){
                    View vChild=layout.getChildAt(i);
                    if(vChild instanceof CheckBox){
                        CheckBox checkBox=((CheckBox)vChild);
                        if(checkBox.isChecked()){
                            flagSum+=Integer.parseInt(checkBox.getValue());
                        }
                    }
                }
            }
        }
        float quantity= Float.parseFloat(quantityText) ;
        sparePart.setQuantity(quantity);
        sparePart.setDescription(description);
        sparePart.setFlag(flagSum);
        return sparePart;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports the cancel with id 18, the same id the save and cancel buttons use.
        listener.dialogOnCancelListener(18, this);
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.myCoolDialog);
        if (savedInstanceState != null) {
            // Restores the errors from an earlier validate so that showErrors in onCreateView can
            // display them again.
            errorList=savedInstanceState.getStringArrayList("jsonError");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_spare_part, container, false);
        Bundle args = getArguments();
        this.sparePart=args.getParcelable("spare_part");
        // From API 33 on, the typed overload is used; older versions fall back to the untyped one.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            this.sparePartflags=args.getParcelableArrayList("spare_part_flags",SparePartFlag.class);
        }else{
            this.sparePartflags=args.getParcelableArrayList("spare_part_flags");
        }

        final boolean showDescript=args.getBoolean("showDescript");
        final boolean checkQuantity=args.getBoolean("checkQuantity");
        Log.e("FLAG VALUE",String.valueOf(sparePart.getFlag()));
        LinearLayout flagsLayout=rootView.findViewById(R.id.spare_parts_flags_layout);
        for(final SparePartFlag sparePartFlag:(ArrayList<SparePartFlag>)sparePartflags){
            LinearLayout rowLayout=new LinearLayout(inflater.getContext());
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLayout.setLayoutParams(params);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            CheckBox checkBox=new CheckBox(inflater.getContext());
            Integer value=Integer.valueOf(sparePartFlag.bit);
            checkBox.setValue(value.toString());
            // A box starts checked when the part's flag has its bit set; for example, flag 5
            // checks bits 1 and 4 but not 2.
            boolean ischecked=(sparePart.getFlag()&sparePartFlag.bit)>0;
            checkBox.setChecked(ischecked);
            TextView tvTitle=new TextView(inflater.getContext());
            tvTitle.setText(sparePartFlag.title);
            Log.e("SPARE FLAG",sparePartFlag.title);
            rowLayout.addView(tvTitle);
            rowLayout.addView(checkBox);
            flagsLayout.addView(rowLayout);
        }


        View btnSave = rootView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    // The listener hears about a save only when validation passes. With no
                    // listener, the tap does nothing, not even validation.
                    if(validate(checkQuantity)){
                        listener.dialogOnBtnClickListener(18,SparePartDialog.this,DialogInterface.BUTTON_POSITIVE);
                    }else{
                        showErrors();
                    }
                }
            }
        });

        View btnCancel = rootView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.dialogOnCancelListener(18, SparePartDialog.this);
                }
            }
        });


        getDialog().setTitle(sparePart.getName());

        // Only an already assigned part (assign id above 0) gets its quantity and description
        // prefilled; a new part starts with whatever the layout holds.
        if(sparePart.getAssignId()>0){
            ((TextView)rootView.findViewById(R.id.quantity)).setText(String.valueOf(sparePart.getQuantity()));
            ((TextView)rootView.findViewById(R.id.description)).setText(String.valueOf(sparePart.getDescription()));
        }

        // Hiding the field leaves it in the view, so getSparePart still reads its text.
        if(!showDescript){
            rootView.findViewById(R.id.description).setVisibility(View.GONE);
        }
        errors= rootView.findViewById(R.id.errors);
        // Shows any restored errors, or hides the errors box when the list is null.
        showErrors();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the latest validation errors, which are null if save has never been pressed.
        outState.putStringArrayList("jsonError", errorList);
        super.onSaveInstanceState(outState);
    }

    /**
     * Writes the errors one per line, with no newline before the first, and shows the box; a null
     * list hides the box instead.
     */
    private void showErrors(){
        errors.setText("");
        if(errorList!=null){
            boolean firstRow=true;
            rootView.findViewById(R.id.errors_box).setVisibility(View.VISIBLE);
            for (String s : errorList) {
                if (firstRow) {
                    errors.append(s);
                    firstRow=false;
                }
                else {
                    errors.append("\n");
                    errors.append(s);
                }
            }
        }else {
            rootView.findViewById(R.id.errors_box).setVisibility(View.GONE);
        }
    }
    private boolean validate(boolean checkQuantity){
        // Each call starts a new list, so errors from an earlier attempt are dropped.
        errorList= new ArrayList<>();
        TextView tvQuantity=rootView.findViewById(R.id.quantity);
        String tvQuantityText=tvQuantity.getText().toString();
        float quantity;
        if(tvQuantityText.length()>0){
            try{
                quantity=Float.parseFloat(tvQuantityText);
            }catch(NumberFormatException e){
                quantity=0;
            }
        }else{
            quantity=0;
        }

        // Empty or non-numeric input (a lone separator or sign) counts as 0 and is rejected here.
        if(quantity<=0){
            errorList.add(getString(R.string.spare_part_error_quantity));
        }

        // A store quantity of -1 means the stock is not limited
        if(checkQuantity){
            if(sparePart.getStoreQuantity()!=-1){
                // For example, a quantity of 3 against a store quantity of 2 fails, while 2
                // passes.
                if(quantity>sparePart.getStoreQuantity()){
                    errorList.add(getString(R.string.spare_part_error_quantity_over));
                }
            }
        }

        // True only when neither check added an error.
        return errorList.size()==0;
    }
}
