/*
 * Shows the text returned by Logger in a single text view when the screen is created, or a fixed
 * message when Logger returns null.
 */
package ru.dalbeza.project1.ui.account;

import android.os.Bundle;
import android.widget.TextView;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.util.Logger;

public class LogActivity extends BaseActivity {

    private TextView log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_log);
        // This lookup must come after setContentView; before it the view is not found and the
        // setText call below would fail.
        log = (TextView) findViewById(R.id.log_tv);
        // This text is shown when the logger returns null.
        log.setText(Logger.getLogAsString() == null ? "Лог пустой" : Logger.getLogAsString());
    }
}
