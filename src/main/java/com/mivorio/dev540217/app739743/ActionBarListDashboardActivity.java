/*
 * Abstract DashboardActivity that also listens for AdapterView item clicks; concrete subclasses
 * supply onItemClick.
 */
package com.mivorio.dev540217.app739743;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
