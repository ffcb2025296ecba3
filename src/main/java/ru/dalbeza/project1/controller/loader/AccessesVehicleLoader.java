package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.List;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.models.AccessesVehicle;
import ru.dalbeza.project1.models.AsyncResult;

public class AccessesVehicleLoader extends BaseLoader<AsyncResult<List<AccessesVehicle>>> {
    private AsyncResult<List<AccessesVehicle>> result; // Здесь сохранится результат выполнения

    /**
     * ID объекта слежения, для которого получаем список доступов.
     */
    private String vehicleId;
    /**
     * Конструктор.
     * @param context Контекст.
     */
    public AccessesVehicleLoader(Context context, String vehicleId) {
        super(context);
        this.vehicleId = vehicleId;
    }

    @Override
    public AsyncResult<List<AccessesVehicle>> loadInBackground() {
        AsyncResult<List<AccessesVehicle>> result = new AsyncResult<List<AccessesVehicle>>();
        // Any exception yields null instead of an AsyncResult carrying the error. Callers
        // therefore get null on failure, and the next start retries.
        try {
            result.setData(ApiManager.getAccessesToVehicle_Rights(vehicleId));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return result;
    }

    @Override
    public void deliverResult(AsyncResult<List<AccessesVehicle>> data) {
        // The result is cached even while stopped so it can be handed over on the next start.
        this.result = data;
        if (isStarted()) {
            super.deliverResult(this.result);
        }
    }

    @Override
    protected void onStartLoading() {
        // Выдать лоадеру результат если он уже есть.
        if (result != null)
            deliverResult(result);

        // Загрузить, если изменился источник данных или нет кэшированного значения.
        if (takeContentChanged() || result == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        // Очистить сохранненый результат в памяти.
        result = null;
    }
}
