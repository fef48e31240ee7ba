/*
 * Shows the web gallery in a WebView and lets the action bar's list navigation choose which
 * listing it loads. Each of the five list entries maps to a query on the same gallery index URL.
 * "My submissions" instead sends a comma-joined list of ids kept in the default shared
 * preferences. The WebView state and the selected entry are saved together in onSaveInstanceState
 * and read back in onCreate, so a recreated activity shows the same page and entry.
 */
package com.garralio.trollphoto;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Toast;

public class GalleryActivity extends Activity implements ActionBar.OnNavigationListener {

    /**
     * Labels for the navigation list; their order must match the cases in
     * onNavigationItemSelected.
     */
    private String[] locations;
    private String baseurl = "http://gallery.example/ragegallery/index.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        locations = new String[] { "New", "Top", "Random", "My submissions", "Editor's picks" };

        final WebView vw = (WebView) findViewById(R.id.webView1);
        vw.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, locations);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // A saved bundle means the activity is being recreated, so the WebView history is restored
        // instead of loading the "New" listing again.
        if (savedInstanceState != null) {
            vw.restoreState(savedInstanceState);
        } else {
            vw.loadUrl(baseurl + "?order=id");
        }

        // Registered after the initial load or the restore. Setting the list resets its
        // selection, so the restored entry is selected after it.
        getSupportActionBar().setListNavigationCallbacks(adapter, this);
        if (savedInstanceState != null) {
            getSupportActionBar().setSelectedNavigationItem(
                    savedInstanceState.getInt("sel", 0));
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final WebView vw = (WebView) findViewById(R.id.webView1);
        vw.saveState(outState);
        // Stored under "sel" so onCreate can reselect the same entry after the list callbacks are
        // set.
        outState.putInt("sel",
                getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        final WebView vw = (WebView) findViewById(R.id.webView1);

        // Positions follow the locations array: 0 New, 1 Top, 2 Random, 3 My submissions, 4
        // Editor's picks.
        switch (itemPosition) {
            case 0:
                vw.loadUrl(baseurl + "?order=id");
                break;
            case 1:
                vw.loadUrl(baseurl + "?order=top");
                break;
            case 2:
                vw.loadUrl(baseurl + "?order=random");
                break;
            case 3:
                // submittedcnt says how many submitN keys to read. For example, with a count of 3
                // and submit1 empty, only submit0 and submit2 are joined, as "a,c". Blank or
                // missing entries are skipped, and a toast is shown when none remain.
                int z = getDefaultSharedPreferences().getInt("submittedcnt", 0);
                if (z > 0) {
                    String stuff = "";
                    for (int i=0; i < z; i++) {
                        String tmp = getDefaultSharedPreferences().getString(String.format("submit%d", i), null);
                        if (tmp != null && tmp.length() > 0) {
                            if (stuff.length() > 0) stuff+=",";
                            stuff+=tmp;
                        }
                    }
                    if (stuff.length() > 0) {
                        vw.loadUrl(baseurl + "?check=" + stuff);
                    } else {
                        Toast.makeText(this, R.string.gallery_nothing_submitted, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.gallery_nothing_submitted, Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                vw.loadUrl(baseurl + "?order=pick");
                break;
        }
        // Returns true to mark the selection as handled, even when only a toast was shown.
        return true;
    }
}
