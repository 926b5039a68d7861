/*
 * Runnable for the weather widget, dispatched on mode; its fallback branch checks the widget's
 * stored cache before swapping the first child for the notice text.
 */
package app.launcher;

import android.view.View;

public final class WeatherTask implements Runnable {
    // режим 0 — обновить погоду; иначе без кэша показать заглушку и повторить через 2 минуты
    public final int mode;
    public final WeatherWidget view;

    public WeatherTask(WeatherWidget view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                view.refreshWeather();
                break;
            }
            default: {
                WeatherWidget v = view;
                // A null cache means nothing was ever stored; with any cached value the last
                // weather stays visible and only the retry is scheduled.
                if (v.prefs.getString("weather_cache", null) == null) {
                    v.alertText.setText("Нет связи: погода появится, когда будет интернет");
                    v.alertText.setVisibility(View.VISIBLE);
                    v.getChildAt(0).setVisibility(View.INVISIBLE);
                }
                v.postDelayed(v.refreshTask, 120_000);
                break;
            }
        }
    }
}
