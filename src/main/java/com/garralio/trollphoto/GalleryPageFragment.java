/*
 * Shows one gallery picture with its name, its rating and an image loaded by name from the
 * gallery's image folder, plus up and down vote buttons. onCreateView reads the name, message and
 * rating from the arguments set in GalleryAdapter.getItem and calls reInit to fill the view. A
 * vote changes the local rating at once, disables both buttons and sends the vote in a VoterTask.
 * The rating is then coloured by whether the server accepted it.
 */
package com.garralio.trollphoto;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;

public class GalleryPageFragment extends Fragment {

    private String name = "";
    private String message = "";
    private int rating = 0;
    View view;
    /**
     * Set in GalleryAdapter.getItem to pass a chosen order index back to the adapter.
     */
    public GalleryPageListener listener;

    public interface GalleryPageListener {
        public void changeOrder(int order);
    }

    /**
     * Replaces the shown picture in place; the view must already be inflated, since reInit reads
     * widgets from it.
     */
    public void resetData(String n, String m, int r, int order) {
        name = n;
        message = m;
        rating = r;
        reInit();
    }

    /**
     * Rebinds every widget from the fields and reassigns both click listeners, replacing the
     * earlier ones. It runs again after each vote so the changed rating shows.
     */
    private void reInit() {
        TextView tv = (TextView)view.findViewById(R.id.textView);
        tv.setText(name);
        TextView tv1 = (TextView)view.findViewById(R.id.rating);
        tv1.setText(String.valueOf(rating));
        final ImageView iv = (ImageView)view.findViewById(R.id.imageView);
        UrlImageViewHelper.setUrlDrawable(iv, "http://gallery.example/ragegallery/good/"+name+".jpg",
                new UrlImageViewCallback() {
                    @Override
                    public void onLoaded(ImageView imageView, Bitmap loadedBitmap,
                            String url, boolean loadedFromCache) {
                        // The image view is made visible only once loading has finished.
                        iv.setVisibility(View.VISIBLE);
                    }
                }
        );

        ImageButton down = (ImageButton)view.findViewById(R.id.downvote);
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating moves by one before the server answers, so a rating of 5 shows 4
                // right away. reInit does not re-enable the buttons, so this view sends at most
                // one vote.
                rating--;
                view.findViewById(R.id.downvote).setEnabled(false);
                view.findViewById(R.id.upvote).setEnabled(false);
                VoterTask vt = new VoterTask();
                vt.name = name;
                vt.way = "d";
                vt.execute((Void)null);
                reInit();
            }
        });

        ImageButton up = (ImageButton)view.findViewById(R.id.upvote);
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as a downvote, with way "u" and the rating raised by one.
                rating++;
                view.findViewById(R.id.downvote).setEnabled(false);
                view.findViewById(R.id.upvote).setEnabled(false);
                VoterTask vt = new VoterTask();
                vt.name = name;
                vt.way = "u";
                vt.execute((Void)null);
                reInit();
            }
        });
    }

    private void setData(String n, String m, int r) {
        name = n;
        message = m;
        rating = r;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Bundle args = getArguments();
        // These keys match the ones written in GalleryAdapter.getItem.
        setData(args.getString("name"), args.getString("message"), args.getInt("rating"));


        view = inflater.inflate(R.layout.galleryitem, container, false);

        reInit();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private class VoterTask extends AsyncTask<Void, Void, String> {
        public String name = "";
        public String way = "";
        /**
         * Read in onPostExecute. It is set only when the reply line is exactly the quoted string
         * "OK".
         */
        boolean success = false;

        @Override
        protected String doInBackground(Void... params) {
            String ret = null;
            try {
                String baseUrl = "http://gallery.example/ragegallery/index4.php";
                // The vote is sent as a GET carrying the picture name and a way of "u" or "d".
                String link = baseUrl+"?vote="+name+"&way="+way;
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
                String str = inStream.readLine();
                inStream.close();
                if (str != null && str.equals("\"OK\"")) success = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // ret is always null; the outcome is passed to onPostExecute through success instead.
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            FragmentActivity act;
            if ((act = getActivity()) != null) {
                act.setProgressBarIndeterminateVisibility(false);
            }

            // Green or red marks an accepted up or down vote, and gray marks a failed request or a
            // reply other than OK. The local rating change stays in every case.
            TextView rv = (TextView)view.findViewById(R.id.rating);
            if (success) {
                if (way.equals("u")) {
                    rv.setTextColor(Color.GREEN);
                } else {
                    rv.setTextColor(Color.RED);
                }
            } else {
                rv.setTextColor(Color.GRAY);
            }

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
}
