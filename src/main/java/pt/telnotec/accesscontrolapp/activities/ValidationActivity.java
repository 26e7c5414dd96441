package pt.telnotec.accesscontrolapp.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * The access-validation screen, which ChooseAccessActivity and ChooseEventActivity start with the
 * VALIDATION extra. Its work (reading tags, validating, showing the result) is not written yet.
 */
public class ValidationActivity extends AppCompatActivity {
}
