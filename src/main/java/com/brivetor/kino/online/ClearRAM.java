/*
 * Measures memory, issues kill calls for other apps' services, tasks and processes, then measures
 * again to report how much was freed. doInBackground reads total memory from the first line of
 * /proc/meminfo and free memory from ActivityManager.getMemoryInfo, formatting both into the
 * string fields. It then walks the running services, tasks and app processes, skipping names that
 * contain its own package or three excluded prefixes. The second measurement subtracts the first
 * free value to fill freeValue_cl; the fields and the log are the only outputs, since the task
 * returns null.
 */
package com.brivetor.kino.online;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * класс осуществляет отчистку RAM
 */
public class ClearRAM extends AsyncTask<String, Void, String> {

    /**
     * Needed to reach ActivityManager through getSystemService.
     */
    Context context;
    /**
     * Human-readable total memory, set from /proc/meminfo and rebuilt after the kills.
     */
    String totalValue = "";
    /**
     * Holds free memory before the kills at first, then is overwritten with the value after them.
     */
    String freeValue = "";
    /**
     * Memory freed by the kills, as text.
     */
    String freeValue_cl = "";

    public ClearRAM(Context context){
        this.context = context;
    }
    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {
        // выводим информацию сколько ОЗУ прнинадлежит системе

            DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
            double totRam = 0;
            double RamClear = 0;
            double mb, gb, tb;
            // свободная память до очистки
            double freeRamStart = 0;
            double freeRam = 0;

            try {
                RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");

                // Only the first line is read; the loop below keeps the last run of digits, so
                // "MemTotal: 2048000 kB" yields "2048000", a count in kB.
                String load = reader.readLine();

                Pattern p = Pattern.compile("(\\d+)");
                Matcher m = p.matcher(load);
                String memTotal = "";
                while (m.find()) {
                    memTotal = m.group(1);
                }
                reader.close();

                ActivityManager actManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                // availMem is in bytes, while totRam is in kB, so the free memory is divided by 1000
                // first, as after the cleaning below.
                freeRamStart = (memInfo.availMem);
                totRam = Double.parseDouble(memTotal);
                // The largest unit whose value is above 1 is chosen: totRam 2097152 gives mb 2048
                // and gb exactly 2, hence "2 GB"; a value of exactly 1 falls through to the next
                // smaller unit.
                mb = (totRam / 1024);
                gb = (totRam / 1048576);
                tb = (totRam / 1073741824);
                if (tb > 1) {
                    totalValue = twoDecimalForm.format(tb).concat(" TB");
                } else if (gb > 1) {
                    totalValue = twoDecimalForm.format(gb).concat(" GB");
                } else if (mb > 1) {
                    totalValue = twoDecimalForm.format(mb).concat(" MB");
                } else {
                    totalValue = twoDecimalForm.format(totRam).concat(" KB");
                }

                // freeRamStart is in bytes; 1048576000 becomes 1048576 after dividing by 1000,
                // giving mb 1024 and gb exactly 1, which is not above 1, so "1024 MB".
                mb = (freeRamStart / 1000 / 1024);
                gb = (freeRamStart / 1000 / 1048576);
                tb = (freeRamStart / 1000 / 1073741824);

                if (tb > 1) {
                    freeValue = twoDecimalForm.format(tb).concat(" TB");
                } else if (gb > 1) {
                    freeValue = twoDecimalForm.format(gb).concat(" GB");
                } else if (mb > 1) {
                    freeValue = twoDecimalForm.format(mb).concat(" MB");
                } else {
                    freeValue = twoDecimalForm.format(freeRamStart / 1000).concat(" KB");
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Logs the state before any kill call.
            Log.e("RAM", "Total: " + totalValue + " Free: " + freeValue);


        // получаем список текущих активных сервисов, задач и процессов
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 999999 is only an upper bound on how many entries are returned.
        List<ActivityManager.RunningServiceInfo> rs = activityManager.getRunningServices(999999);
        if (rs != null)
            for (int i = 0; i < rs.size(); i++) {
                ActivityManager.RunningServiceInfo rsi = rs.get(i);
                // Services whose package name contains the app's own package or one of the three
                // excluded prefixes are left alone; each other one gets killProcess, SIGNAL_KILL
                // and killBackgroundProcesses for its package.
                if (!rsi.service.getPackageName().contains("com.brivetor.kino.online") & !rsi.service.getPackageName().contains("com.android")
                        & !rsi.service.getPackageName().contains("com.sec.android") & !rsi.service.getPackageName().contains("com.samsung")) {
                    android.os.Process.killProcess(rsi.pid);
                    android.os.Process.sendSignal(rsi.pid, android.os.Process.SIGNAL_KILL);
                    activityManager.killBackgroundProcesses(rsi.service.getPackageName());
                    Log.i("Services", rsi.service.getClassName() + " Pid:" + rsi.pid);
                }
            }

        // The same exclusion rule is applied to the package of each task's top activity.
        List<ActivityManager.RunningTaskInfo> ts = activityManager.getRunningTasks(999999);
        if (ts != null)
            for (int i = 0; i < ts.size(); i++) {
                ActivityManager.RunningTaskInfo tsi = ts.get(i);
                if (!tsi.topActivity.getPackageName().contains("com.brivetor.kino.online") & !tsi.topActivity.getPackageName().contains("com.android")
                        & !tsi.topActivity.getPackageName().contains("com.sec.android") & !tsi.topActivity.getPackageName().contains("com.samsung")) {
                    activityManager.killBackgroundProcesses(tsi.topActivity.getPackageName());
                    android.os.Process.killProcess(tsi.id);
                    android.os.Process.sendSignal(tsi.id, android.os.Process.SIGNAL_KILL);
                    Log.i("Tasks", tsi.topActivity.getPackageName() + " Pid:" + tsi.id);
                }
            }

        // The same filter is applied to process names, and the same three kill calls follow.
        List<ActivityManager.RunningAppProcessInfo> pids = activityManager.getRunningAppProcesses();
        for (int i = 0; i < pids.size(); i++) {
            ActivityManager.RunningAppProcessInfo info = pids.get(i);
            if (!info.processName.contains("com.brivetor.kino.online") & !info.processName.contains("com.android")
                    & !info.processName.contains("com.sec.android") & !info.processName.contains("com.samsung")) {
                Log.e("Proccess", info.processName + " : " + info.pid);
                android.os.Process.killProcess(info.pid);
                android.os.Process.sendSignal(info.pid, android.os.Process.SIGNAL_KILL);
                activityManager.killBackgroundProcesses(info.processName);
                Log.e("RAM Kill", info.processName);
            }
        }
        // Second measurement after the kills, parsing /proc/meminfo the same way as the first.
        RandomAccessFile reader;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");

            String load = reader.readLine();

            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String memTotal = "";
            while (m.find()) {
                memTotal = m.group(1);
            }
            reader.close();

            ActivityManager actManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            freeRam = (memInfo.availMem);
            totRam = Double.parseDouble(memTotal);
            mb = (totRam / 1024);
            gb = (totRam / 1048576);
            tb = (totRam / 1073741824);
            if (tb > 1) {
                totalValue = twoDecimalForm.format(tb).concat(" TB");
            } else if (gb > 1) {
                totalValue = twoDecimalForm.format(gb).concat(" GB");
            } else if (mb > 1) {
                totalValue = twoDecimalForm.format(mb).concat(" MB");
            } else {
                totalValue = twoDecimalForm.format(totRam).concat(" KB");
            }

            // сколько памяти освободилось после очистки
            RamClear = (freeRam - freeRamStart) / 1000;
            mb = (RamClear / 1024);
            gb = (RamClear / 1048576);
            tb = (RamClear / 1073741824);

            if (tb > 1) {
                freeValue_cl = twoDecimalForm.format(tb).concat(" TB");
            } else if (gb > 1) {
                freeValue_cl = twoDecimalForm.format(gb).concat(" GB");
            } else if (mb > 1) {
                freeValue_cl = twoDecimalForm.format(mb).concat(" MB");
            } else {
                freeValue_cl = twoDecimalForm.format(RamClear).concat(" KB");
            }

            // freeRam is divided in place, so from here on it no longer holds bytes.
            freeRam /= 1000;
            mb = (freeRam / 1024);
            gb = (freeRam / 1048576);
            tb = (freeRam / 1073741824);

            if (tb > 1) {
                freeValue = twoDecimalForm.format(tb).concat(" TB");
            } else if (gb > 1) {
                freeValue = twoDecimalForm.format(gb).concat(" GB");
            } else if (mb > 1) {
                freeValue = twoDecimalForm.format(mb).concat(" MB");
            } else {
                freeValue = twoDecimalForm.format(freeRam).concat(" KB");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e("RAM", "Total: " + totalValue + " Free: " + freeValue);
        // Always null; results remain only in the fields and the log.
        return null;
    }



    /**
     * Does nothing with the result, so nothing is shown to the user.
     */
    @Override
    protected void onPostExecute(String result) {
    }
}
