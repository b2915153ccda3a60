package cz.solledor.mobile.itinerary.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import cz.solledor.mobile.itinerary.R;

import nil.util.Configuration;

/**
 * Settings screen with no save button. Values are written to Configuration in onPause and read
 * back in onResume.
 */
public class SettingActivity extends BaseActivity  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        this.setContentView(R.layout.activity_setting);
        // set title
        this.setTitle(R.string.activity_setting);
    }



    @Override
    public void onPause() {

        // Saving in onPause stores the values however the screen is left.
        boolean onlyOnWifi = ((CheckBox)this.findViewById(R.id.checkBoxWifi)).isChecked();

        // Je zatrzeno pouze synchronizovat přes WiFi
        Configuration.set("only_on_wifi", Boolean.valueOf(onlyOnWifi));

        // when_synchronize is not set on its own screen control. It follows the WiFi checkbox: 1
        // when only WiFi is allowed, 0 otherwise.
        if (onlyOnWifi) {
            // kdy synchronizovat
            Configuration.set("when_synchronize", 1);
        } else {
            // kdy synchronizovat
            Configuration.set("when_synchronize", 0);
        }


        // je zatrzeno mazat soubory
        Configuration.set("delete_after_synchronization",
                Boolean.valueOf(((CheckBox)this.findViewById(R.id.checkBoxSaveToGallery)).isChecked()));

        // zda skrývat ukončené zakázky
        Configuration.set("hide_finished_contracts",
                Boolean.valueOf(((CheckBox)this.findViewById(R.id.checkBoxHideFinishedContracts)).isChecked()));

        // zda skrývat odložené zakázky
        Configuration.set("hide_postponed_contracts",
                Boolean.valueOf(((CheckBox)this.findViewById(R.id.checkBoxHidePosponedContracts)).isChecked()));

        // zda obarvovat pozadí
        Configuration.set("color_background_color",
                Boolean.valueOf(((CheckBox)this.findViewById(R.id.checkBoxColorContracts)).isChecked()));

        // navigace
        if (((RadioButton)this.findViewById(R.id.radioNavGoogle)).isChecked()) {
            // 0 = Google, 1 = Waze. If neither button is checked, the stored pref_navigation is
            // left unchanged.
            Configuration.set("pref_navigation", 0);
        } else if (((RadioButton)this.findViewById(R.id.radioNavWaze)).isChecked()) {
            Configuration.set("pref_navigation", 1);
        }
        super.onPause();
    }



    @Override
    public void onResume() {
        super.onResume();

        // Je zatrzeno pouze synchronizovat přes WiFi
        boolean onlyOnWifi = Configuration.getBoolean("only_on_wifi", false);
        // Defaults when nothing is stored: delete_after_synchronization is true, all other flags
        // are false.
        CheckBox checkboxWifi = ((CheckBox)this.findViewById(R.id.checkBoxWifi));
        checkboxWifi.setChecked(onlyOnWifi);

        // Je zatrzeno mazat soubory po synchronizaci
        boolean deleteAfterSynchronization = Configuration.getBoolean("delete_after_synchronization", true);
        ((CheckBox)this.findViewById(R.id.checkBoxSaveToGallery)).setChecked(deleteAfterSynchronization);

        // Zobrazovat nebo skrývat ukončené zakázky
        boolean hideFinishedContracts = Configuration.getBoolean("hide_finished_contracts", false);
        ((CheckBox)this.findViewById(R.id.checkBoxHideFinishedContracts)).setChecked(hideFinishedContracts);

        // zda skrývat odložené zakázky
        boolean hidePostponedContracts = Configuration.getBoolean("hide_postponed_contracts", false);
        ((CheckBox)this.findViewById(R.id.checkBoxHidePosponedContracts)).setChecked(hidePostponedContracts);

        // zda obarvovat pozadí
        boolean colorBackground = Configuration.getBoolean("color_background_color", false);
        ((CheckBox)this.findViewById(R.id.checkBoxColorContracts)).setChecked(colorBackground);

        // volba navigace (Google nebo Waze)
        final RadioButton prefGoogle = this.findViewById(R.id.radioNavGoogle);
        // The two buttons are kept mutually exclusive by these listeners: checking one unchecks
        // the other.
        final RadioButton prefWaze = this.findViewById(R.id.radioNavWaze);

        // nastavení RadioButtonu
        prefGoogle.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // on Google selected
                prefWaze.setChecked(!isChecked);
            }
        });
        // nastavení RadioButtonu
        prefWaze.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // on Waze selected
                prefGoogle.setChecked(!isChecked);
            }
        });

        // jaká možnost navigace je nastavená v nastavení
        int prefNavigation = Configuration.getInt("pref_navigation", 0);

        // The listeners are already installed, so restoring one choice also unchecks the other. A
        // stored value other than 0 or 1 leaves both buttons as the layout set them.
        if (prefNavigation == 0) {
            prefGoogle.setChecked(true);
        } else if (prefNavigation == 1) {
            prefWaze.setChecked(true);
        }
    }

    /**
     * If back button was pressed.
     */
    @Override
    public void onBackPressed() {
        // Set before super finishes the screen, so the caller receives it.
        this.setResult(RESULT_OK);

        super.onBackPressed();
    }
}
