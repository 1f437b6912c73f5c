/*
 * Shows the help layout and attaches a HelpCloseListener, built with this activity, to the back
 * view.
 */
package com.velsanex.atom.locker.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.velsanex.atom.locker.R;

public class HelpActivity extends Activity
{
    private View backButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_main);
        
        backButton = findViewById(R.id.id_selection_main_back);
        // The view id is looked up in help_main, so that layout must contain
        // id_selection_main_back, or findViewById returns null here.
        backButton.setOnClickListener(new HelpCloseListener(this));
    }
}
