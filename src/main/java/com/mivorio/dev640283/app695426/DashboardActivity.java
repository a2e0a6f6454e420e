package com.mivorio.dev640283.app695426;

import android.support.v7.app.AppCompatActivity;

/**
 * Base class of the dashboard screens.
 */
public abstract class DashboardActivity extends AppCompatActivity {
}
