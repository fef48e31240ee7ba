/*
 * Loads the gallery listing from the server in JSON batches and shows it in a swipeable pager,
 * with a spinner choosing the order. The fragment's list and the adapter's list hold the same
 * pictures: GalleryListFetcher appends each batch to list and hands it to
 * GalleryAdapter.updateList, which copies only the new tail. An order change from the spinner or
 * from a page cancels any running fetch, clears both lists and starts a fetch at offset 0.
 * Reaching the last page starts the next fetch unless one is already tracked in checker.
 */
package com.garralio.trollphoto;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends TrollFragment {

    private String[] locations;
    private String baseurl = "http://gallery.example/ragegallery/index.php";
    /**
     * Pictures fetched so far; its size is the offset sent with the next request.
     */
    private List<GalleryPic> list = new LinkedList<GalleryPic>();
    /**
     * Set when a fetch starts and cleared in onPostExecute; needMore only starts a fetch while it
     * is null.
     */
    GalleryListFetcher checker;
    GalleryAdapter galadapter;
    ArrayAdapter<GalleryPic> adapter;
    View view;

    /**
     * One picture: its name, which GalleryPageFragment also uses to build the image path, plus a
     * message and a rating.
     */
    public static class GalleryPic {
        String name = "";
        String message = "";
        int rating = 0;
    }

    /**
     * Fetches one batch for the current order on the background thread, and appends it to list on
     * the UI thread unless it was cancelled. The result is null, "" or the error met.
     */
    private class GalleryListFetcher extends AsyncTask<Void, Void, String> {
        private JSONObject config = null;
        private JSONArray picarray = null;
        private List<GalleryPic> got = new LinkedList<GalleryPic>();

        @Override
        protected String doInBackground(Void... params) {
            String ret = null;
            try {
                String baseUrl = "http://gallery.example/ragegallery/index4.php";
                // The offset o is list.size(). For example, with 20 pictures already held, the
                // request asks for the batch after them.
                String link = baseUrl+"?order="+galadapter.getOrder()+"&o="+String.valueOf(list.size());
                // The check order sends the comma-joined ids of this device's submissions instead
                // of an offset. With no submittedcnt it returns "" without making a request. When
                // every entry is blank, the plain order link is used.
                if (galadapter.getOrder().equals("check")) {
                    int z = getDefaultSharedPreferences().getInt("submittedcnt", 0);
                    if (z > 0) {
                        String stuff = "";
                        for (int i = 0; i < z; i++) {
                            String tmp = getDefaultSharedPreferences().getString(String.format("submit%d", i), null);
                            if (tmp != null && tmp.length() > 0) {
                                if (stuff.length() > 0) stuff+=",";
                                stuff+=tmp;
                            }
                        }
                        if (stuff.length() > 0) {
                            link = baseUrl+"?check="+stuff;
                        }
                    } else { return ""; }
                }
                URL checkURL = new URL(link);
                HttpURLConnection conn = (HttpURLConnection) checkURL
                        .openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Connection", "Keep-Alive");
                DataInputStream inStream = new DataInputStream(
                        conn.getInputStream());
                // The whole reply is read as one line, parsed as a JSON array of objects that each
                // hold message, name and rating.
                String str = inStream.readLine();
                inStream.close();
                if (str != null) {
                    JSONArray jArr = new JSONArray(str);
                    JSONObject obj;
                    GalleryPic gp;
                    for (int i = 0; i < jArr.length(); i++) {
                        obj = jArr.getJSONObject(i);
                        gp = new GalleryPic();
                        gp.message = obj.getString("message");
                        gp.name = obj.getString("name");
                        gp.rating = obj.getInt("rating");
                        got.add(gp);
                    }
                }
            } catch (MalformedURLException e) {
                // The items read before an error are still added.
                e.printStackTrace();
                ret = e.toString();
            } catch (IOException e) {
                e.printStackTrace();
                ret = e.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                ret = e.toString();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            FragmentActivity act;
            // The fragment may no longer be attached by now, so the activity is checked before it
            // is used.
            if ((act = getActivity()) != null) {
                act.setProgressBarIndeterminateVisibility(false);
            }
            // Cleared before the lists are updated, so the needMore call that can follow is
            // allowed to start the next fetch.
            checker = null;
            list.addAll(got);
            // An empty list in "check" order shows the nothing-submitted message, or an error when
            // the fetch failed.
            if (list.size() == 0 && galadapter.getOrder().equals("check")) {
                Toast.makeText(getActivity(), result != null && result.length() > 0 ? R.string.error_loading : R.string.gallery_nothing_submitted, Toast.LENGTH_SHORT).show();
            }
            // list already holds the new batch, and updateList copies just that tail into the
            // adapter's list.
            galadapter.updateList(list);
            view.invalidate();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            FragmentActivity act;
            if ((act = getActivity()) != null) {
                act.setProgressBarIndeterminateVisibility(true);
            }
            super.onPreExecute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.gallery, container, false);
        // Spinner positions match the adapter's orders array index by index, from New as "id" to
        // My submissions as "check", because the position is stored directly as orderInd.
        locations = new String[] { "New", "Month's Top", "Editor's picks", "Month's worst", "Random", "My submissions" };

        Spinner sp = (Spinner) view.findViewById(R.id.galcat);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, locations);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        sp.setSelection(0);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its first or restored selection, the current order,
                // which would wipe the fetched or restored list.
                if (position == galadapter.getOrderInd()) return;
                // The shared list is cleared before the new fetch, so its offset starts at 0. A
                // fetch still running for the old order is cancelled, so it adds nothing.
                if (checker != null) checker.cancel(false);
                list.clear();
                galadapter.resetList();
                // The order is set before execute, so doInBackground reads the new order when
                // building its link.
                galadapter.setOrderInd(position);
                checker = new GalleryListFetcher();
                checker.execute((Void)null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }

        });

        CustomSwipeViewPager vp = (CustomSwipeViewPager) view.findViewById(R.id.galpager);
        vp.swipeAllowed = true;

        // Paging and page order changes come back through this listener, which manages checker the
        // same way the spinner does.
        galadapter = new GalleryAdapter(getSupportActivity().getSupportFragmentManager(), vp, new GalleryAdapter.GalleryListener() {

            @Override
            public void needMore() {
                // The check order loads all submissions in one request, so reaching its last page
                // fetches nothing more.
                if (checker == null && !galadapter.getOrder().equals("check")) {
                    checker = new GalleryListFetcher();
                    checker.execute((Void) null);
                }
            }

            @Override
            public void newOrder(String ord) {
                // Choosing the order already shown is ignored, which keeps the current list and
                // position.
                if (!ord.equals(galadapter.getOrder())) {
                    if (checker != null) checker.cancel(false);
                    list.clear();
                    galadapter.resetList();
                    galadapter.setOrder(ord);
                    checker = new GalleryListFetcher();
                    checker.execute((Void)null);
                }
            }
        }, getActivity());

        // A restored list is shown as it was, and the fetcher's list goes on from it.
        if (savedInstanceState != null) {
            galadapter.loadState(savedInstanceState);
            list.addAll(galadapter.list);
        }

        // The first fetch starts only when there is nothing to show yet.
        if (list.isEmpty()) {
            checker = new GalleryListFetcher();
            checker.execute((Void) null);
        }

        return view;
    }

    /**
     * Both this and TrollFragment's saveState hook write the same adapter keys; galadapter is null
     * until onCreateView has run.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (galadapter != null) {
            galadapter.saveState(outState);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        if (galadapter != null) {
            galadapter.saveState(outState);
        }
    }
}
