/*
 * Shows the location picker fragment seeded with the stored location. On save it returns the
 * picked location as "name", "lat" and "lon" extras with RESULT_OK, or RESULT_CANCELED when none
 * is set, and finishes either way.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;

public class LocationPickerActivity extends AppCompatActivity {
    LocationPickerFragment mLocationPicker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_location_picker);
        // The fragment is declared in the layout, so it exists once setContentView has run, and it
        // can be seeded before its map page loads in onStart.
        mLocationPicker = (LocationPickerFragment)getSupportFragmentManager().findFragmentById(R.id.location_picker_fragment);
        mLocationPicker.setLocation(InternalSettings.get(this).getLocation());
        findViewById(R.id.btn_save).setOnClickListener(onBtnSaveClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private View.OnClickListener onBtnSaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLocationPicker.getLocation() != null) {
                Intent data = new Intent();
                data.putExtra("name", mLocationPicker.getLocation().getName());
                // Latitude and longitude go out as doubles, so the caller reads them with
                // getDoubleExtra.
                data.putExtra("lat", mLocationPicker.getLocation().getLatitude());
                data.putExtra("lon", mLocationPicker.getLocation().getLongitude());
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    };
}
