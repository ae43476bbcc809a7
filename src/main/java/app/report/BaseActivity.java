package app.report;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens, so listeners and tasks can take any of them.
 */
public class BaseActivity extends AppCompatActivity {
}
