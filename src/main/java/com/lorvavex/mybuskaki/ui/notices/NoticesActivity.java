/*
 * Everything happens in onCreate: the activity themes itself, sets up a toolbar with an up button,
 * lists every current notice through NoticesAdapter and then marks the new ones as read. The up
 * button simply finishes the activity.
 */
package com.lorvavex.mybuskaki.ui.notices;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Notice;
import com.lorvavex.mybuskaki.domain.NoticeManager;
import com.lorvavex.mybuskaki.domain.ThemeManager;

import java.util.List;

/**
 * Activity for showing all notices that currently apply.
 */
public class NoticesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView, so the toolbar and
        // list are inflated with it.
        ThemeManager.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notices);
        // The toolbar from the layout becomes the action bar, so getSupportActionBar is non-null
        // below.
        setSupportActionBar(findViewById(R.id.toolbar));
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        List<Notice> notices = NoticeManager.getNotices(this);
        ListView listView = findViewById(R.id.notices);
        listView.setAdapter(new NoticesAdapter(this, notices));

        // Every notice shown here counts as read, so it is not popped up again as new.
        NoticeManager.markNoticesAsRead(this, NoticeManager.getNewNotices(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes this activity instead of navigating to a parent, returning to
        // whatever screen opened it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
