/*
 * Loads the TV channel list off the UI thread and hands it to PlayerActivity's shared static list
 * and list view. onPreExecute clears PlayerActivity.list and shows the progress bar.
 * doInBackground POSTs a search to the channel server and parses the JSON reply into the loaded
 * buffer. It then reads an optional m3u playlist, which either adds more channels or rewrites
 * saved favorite addresses. Only onPostExecute, on the UI thread, copies loaded into
 * PlayerActivity.list, sorts it and binds a new adapter; the returned string "json" marks success
 * and null marks a failed main request.
 */
package com.brivetor.kino.online;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * класс осуществляет загрузку списка телеканалов в фоновом потоке
 */
public class BackgroundTask extends AsyncTask<String, Void, String> {

    // Сontext приложения
    Context context;
    // ProgressBar отображает индикатор загрузки
    ProgressBar progressBar;
    // каналы, загруженные в фоне; в общий список они попадают в onPostExecute
    ArrayList<ListItems> loaded = new ArrayList<>();

    /**
     * A null progressBar is tolerated because every use of it checks for null first.
     */
    BackgroundTask(Context context, ProgressBar progressBar) {
        this.context = context;
        this.progressBar = progressBar;
    }

    /**
     * Runs on the UI thread before doInBackground, so the old channels disappear before new ones
     * arrive; onPostExecute later appends to this emptied list.
     */
    @Override
    protected void onPreExecute() {
        // очищаем текущий список телеканалов
        if (PlayerActivity.list != null)
            PlayerActivity.list.clear();
        // отображение индикатора загрузки
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(String... args) {
        // Accumulates the response body; on success it is overwritten with the marker "json",
        // which onPostExecute checks.
        String result = "";
        // URL списка каналов
        String all_url = PrefsName.BASE_URL + "list_channel.php";
        // использовать ли списки каналов из других источников
        String RU;
        // если в настройках прописано значение из источника, устанавливаем в значение использования (1)
        if (!Global.getPrefs(context).getString(PrefsName.HOST_RU, "http://0:1234").equals("http://0:1234"))
            if (Global.getPrefs(context).getBoolean(PrefsName.CHANEL_RU, true))
                RU = "1";
            else
                RU = "-1";
        else
            RU = "-1";
        // строка поиска
        String code = args[0];
        // Declared outside the try so the finally block can disconnect it on every path.
        HttpURLConnection httpURLConnection = null;
        try {
            // формируем POST запрос к серверу и получаем ответ
            httpURLConnection = (HttpURLConnection) new URL(all_url).openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            // Only the connect phase is bounded, at 5000 ms; no read timeout is set here.
            httpURLConnection.setConnectTimeout(5000);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            // Form-encoded body with three fields; for example, search "news", CHANEL_UA true and
            // RU "-1" give serch=news&ua=0&ru=-1.
            String data = URLEncoder.encode("serch", "UTF-8") + "=" + URLEncoder.encode(code, "UTF-8") + "&" +
                    URLEncoder.encode("ua", "UTF-8") + "=" + URLEncoder.encode(Global.getPrefs(context).getBoolean(PrefsName.CHANEL_UA, true) ? "0" : "-1", "UTF-8") + "&" +
                    URLEncoder.encode("ru", "UTF-8") + "=" + URLEncoder.encode(RU, "UTF-8");
            bufferedWriter.write(data);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            InputStream inputStream = httpURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = "";
            // readLine strips line breaks, so the lines are joined without separators, which
            // leaves valid JSON intact.
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
            bufferedReader.close();
            inputStream.close();
            // формируем список каналов из полученного ответа в формате json
            JSONArray jArray = new JSONArray(result);
            // Each element must carry all five string keys; a missing key throws JSONException,
            // and the whole result becomes null, not just that element.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject oneObject = jArray.getJSONObject(i);
                String name = oneObject.getString("name");
                String image = oneObject.getString("image");
                String url_film = oneObject.getString("url");
                String image_num = oneObject.getString("image_num");
                String country = oneObject.getString("country");

                // In favorites mode the server channels are parsed but not kept, since
                // onPostExecute then shows the saved favorites instead.
                if (!PlayerActivity.MODE_FAVORITE && (PlayerActivity.list != null))
                    loaded.add(new ListItems(name, image, url_film, image_num, country));
            }
            // загрузка списка из другого источника
            loadRuList();
            // Reached only after the main list parsed; loadRuList catches its own errors, so they
            // cannot change this outcome.
            result = "json";

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Any failure of the main request yields null, which onPostExecute turns into an error
            // toast.
            result = null;
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }
        return result;
    }

    // загрузка списка каналов из другого источника. Формат m3u
    private void loadRuList() {
        // Proceeds only when CHANEL_RU is true and HOST_RU still equals one of the two default
        // strings; otherwise the method returns without a request.
        if (Global.getPrefs(context).getBoolean(PrefsName.CHANEL_RU, true))
            if (Global.getPrefs(context).getString(PrefsName.HOST_RU, "http://0:1234").equals("http://0:1234")
                    || Global.getPrefs(context).getString(PrefsName.HOST_RU, "http://:1234").equals("http://:1234")) {
                HttpURLConnection httpURLConnection = null;
                try {
                    // The playlist address is read from BASE_URL_RU in preferences, with a
                    // built-in default.
                    httpURLConnection = (HttpURLConnection) new URL(Global.getPrefs(context).getString(PrefsName.BASE_URL_RU, "http://iptv.playlist.example/?nsk403")).openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setConnectTimeout(5000);
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // The POST body is empty; the stream is only opened and closed before the
                    // reply is read.
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line;
                    String name = "";
                    // загружаем список текущих каналов, для проверки на дубликат в избранном
                    ArrayList<ListItems> temp_list = LoadSaveFavorite.LoadList(context);
                    while ((line = bufferedReader.readLine()) != null) {
                        Log.e("RESP", "" + line);

                        // An "#EXTINF:-1" line sets the current name to the text after its last
                        // comma, so "#EXTINF:-1 group,News 24" gives "News 24"; that name applies
                        // to every following line until the next such header.
                        if (line.contains("#EXTINF:-1"))
                            name = line.substring(line.lastIndexOf(",") + 1, line.length());
                        // Lines before the first header are skipped because name is still empty.
                        if (!"".equals(name)) {
                            boolean hasUrl = line.contains("http://") & !line.contains("http://playlist.example")
                                    & !line.contains("http://host.playlist.example/images/iptv.png");
                            if (!line.contains("http://www.teleguide.info.http.s33.wbprx.com/download/new3/jtv.zip") & hasUrl) {
                                // In favorites mode nothing is added to loaded; instead every
                                // favorite with country "1" and the current name gets this line as
                                // its new address.
                                if (PlayerActivity.MODE_FAVORITE)
                                    for (int i = 0; i < temp_list.size(); i++) {
                                        if (temp_list.get(i).getCountry().equals("1") & temp_list.get(i).getName().equals(name)) {
                                            // заменяем канал в избранном на новый адрес
                                            temp_list.set(i, new ListItems(name, null, line, "0", "1"));
                                        }
                                    }
                                else if (PlayerActivity.list != null)
                                    loaded.add(new ListItems(name, null, line, "0", "1"));
                            }
                        }
                    }
                    // Saved only in favorites mode and only if the whole stream was read; an
                    // exception skips the save.
                    if (PlayerActivity.MODE_FAVORITE)
                        LoadSaveFavorite.SaveList(context, temp_list);

                    bufferedReader.close();
                    inputStream.close();
                } catch (Exception e) {
                    // Playlist errors are logged and swallowed, so the main channel list still
                    // loads.
                    Log.e("Error load list", e.toString());
                } finally {
                    if (httpURLConnection != null)
                        httpURLConnection.disconnect();
                }
            }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (result != null) {
            Log.e("result", result);
            // Spaces are removed and case ignored before comparing, so only the success marker
            // from doInBackground passes.
            if (result.replaceAll(" ", "").equalsIgnoreCase("json")) {
                // loaded is merged here rather than in the background thread, keeping changes to
                // the shared list on the UI thread.
                PlayerActivity.list.addAll(loaded);
                if (PlayerActivity.listView != null) {

                    // In favorites mode the merged list is replaced by the saved favorites, which
                    // loadRuList may just have updated.
                    if (PlayerActivity.MODE_FAVORITE)
                        PlayerActivity.list = LoadSaveFavorite.LoadList(context);
                    // Sorted by name ignoring case, so row positions follow names rather than
                    // server order.
                    Collections.sort(PlayerActivity.list, new Comparator<ListItems>() {
                        @Override
                        public int compare(ListItems item1, ListItems item2) {
                            return item1.getName().compareToIgnoreCase(item2.getName());
                        }
                    });
                    ListAdapter adapter = new ListAdapter(context, R.layout.row_grid, PlayerActivity.list);
                    PlayerActivity.listView.setAdapter(adapter);
                    // LAST_CHANEL is used as an index into this sorted list and applied only when
                    // in range, so a stored 40 with 30 channels leaves the selection unchanged.
                    int pos = Global.getPrefs(context).getInt(PrefsName.LAST_CHANEL, 0);
                    if (pos < PlayerActivity.list.size())
                        PlayerActivity.listView.setSelection(pos);
                    PlayerActivity.listView.requestFocus();
                }
            }
        } else {
            // Shown only when the main request failed and result is null.
            Toast.makeText(context, context.getResources().getString(R.string.error_load_list_tv), Toast.LENGTH_LONG).show();
        }
    }
}
