package ru.dalbeza.project1.ui.object.history;

import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2;
import ru.dalbeza.project1.ui.UIConstantsVariables;

/**
 * Speed chart. The constructor builds all points, and onDraw only paints them. Speeds are drawn as
 * a step line over time.
 */
public class DrawViewGraphicsSpeed extends DrawViewGraphicsBase {
    private Context context;

    /**
     * The steps below run in a fixed order. Sizes come before container coordinates, the X scale
     * before points are scaled, min/max before values are set, and values before they become
     * coordinates.
     */
    public DrawViewGraphicsSpeed(Context context, HistoryMovingVehicleV2 historyMovingVehicle, String dateFrom, String dateTo, HistoryProgressSet progressSet, boolean here) {
        super(context, historyMovingVehicle, dateFrom, dateTo, progressSet, here);
        this.context = context;
        isDigital = false;
        //region Определяем длину и ширину графика и на каком типе устройства отображен (телефон/планшет)
        setSizeAndTypeScreen(screenSizeWidth, screenSizeHight);
        setStartXY_Graphics();
        //endregion
        //region Запишем дату в памяти
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        //endregion
        //region Определим масштабированиие (интервал времени и шаг значений) по оси Х
        setTimeScala(getPeriodRequest(dateFrom, dateTo));
        //endregion
        //region Инициализация коллекции точек для графика
        timePointsStandards = new ArrayList<>();

        //endregion
        //region Масштабируем координаты для прорисовки контейнера графика
        createXY_Graphics();
        //endregion
        getPeriodRequest(dateFrom, dateTo);
        //region Определим минимальное и максимальное значение для оси У
        getMinMaxValue();
        //endregion
        //region расчитаем значения по осям Х и У согласно координатам
        prepareArrayForGraphics();
        //endregion
        //region преобразуем значения величины сенсора и времени полученных точек для ремисовки с учетом коэффициента dp масштаба
        prepareArrayForDrawing();
        //endregion
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (historyMovingVehicle != null) {

            //region Формируем заголовок для графика
            this.titleGraphics = context.getResources().getString(R.string.speed) + " (" + getResources().getString(R.string.kmph) + ")";
            //endregion
            //region рисуем контейнер графика
            drawXY_Graphics(canvas); // Рисуем об"ект графика
            //endregion
            //region Запишем в точки названия датчика
            timePoints.setNameSensors(titleGraphics);
            //endregion
            //region выводим  максимальное и минимальное значение на оси У левее оси
            drawMinMaxValueOnAxis(canvas);
            //endregion
            //region Запишем в графику заголовок
            setTitleGraphics(titleGraphics, canvas);
            //endregion
            //region рисуем график скорости
            drawSpeedGraphics(canvas);
            //endregion
            drawXY_Graphics(canvas);
            //рисуем маркер рисуем линию тек значения времени и точку на поверхности графика для тек значения
            drawMarkerLineTextMessage(canvas);
        }
    }

    @Override
    protected void setSizeAndTypeScreen(int screenSizeWidth, int screenSizeHight) {
        if (getResources().getBoolean(R.bool.isTablet)) { //если планшет то устанавливаем размеры графика
            UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES = 1;
            typeDevice = 1;
            this.widthGraphics = screenSizeWidth;
            // Example for a 1920 px tall screen: 600 px on a tablet (/3.2) or 548 px on a phone
            // (/3.5). This also writes the shared static TYPE_SCREEN_MOBILE_DEVICES.
            this.heightsGraphics = (int) (screenSizeHight / 3.2);
        } else {	//если телефон
            UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES = 0;
            typeDevice = 0;
            this.widthGraphics = screenSizeWidth;
            this.heightsGraphics = (int) (screenSizeHight / 3.5);
        }
        // The dp size is the pixel size divided by density, so 1080 px at density 3 gives 360 dp.
        // The width is never below work_zone_graphic.
        dp_widthGraphics = (int) ((widthGraphics) / dp_screen);
        dp_heightsGraphics = (int) ((heightsGraphics) / dp_screen);
        if (dp_widthGraphics < work_zone_graphic) {
            dp_widthGraphics = work_zone_graphic;
        }
    }

    /**
     * Each pair is drawn as a step: a horizontal line at the current value up to the next time,
     * then a vertical line to the next value. At least two points are needed, because the final
     * segment reads size-2 and size-1 without a check.
     */
    private void drawSpeedGraphics(Canvas canvas) {
        float pxValue;
        float pyValue;
        float pxNextValue;
        float pyNextValue;
        boolean selectTrip;//выбранная поездка
        //проходим по всему графику, отрисовывем его скользящим отрезком
        for (int i = 0; i < timePoints.getPoints().size() - 1; i++) {
            //координаты текущей точки
            pxValue = graphics_x_start + timePoints.getPoints().get(i).getPxValue();
            // Screen Y grows downward, so values are subtracted from the baseline
            // graphics_y_start.
            pyValue = graphics_y_start - timePoints.getPoints().get(i).getPyValue();
            //координаты следующей точки для отрисовки отрезка
            pxNextValue = graphics_x_start + timePoints.getPoints().get(i + 1).getPxValue();
            pyNextValue = graphics_y_start - timePoints.getPoints().get(i + 1).getPyValue();
            //если выбрана одна поездка
            if (timePoints.getPoints().get(i).isSelectedTrip() && timePoints.getPoints().get(i + 1).isSelectedTrip())
                selectTrip = true;
            else
                selectTrip = false;//иначе выбрано не значение времени или поездка
            // Points left of the origin are pinned to the axis. A pair whose next point is also
            // left of it draws nothing.
            if (pxValue <= graphics_x_start)
                pxValue = graphics_x_start;
            if (pxNextValue <= graphics_x_start) {//если след точка уходит влево
                pxNextValue = graphics_x_start;//то помещаем ее на оси (начало координат)
            } else {
                // For an existing point, selected-trip shading is drawn, then the step. For an
                // empty point, a full-height rectangle covers the gap and the next point is not
                // used as a segment start.
                if (timePoints.getPoints().get(i).isEmpty() == false) {
                    if (selectTrip)//рисуем выбранный цвет в зоне поездок
                        canvas.drawRect(pxValue, graphics_y_end, pxNextValue, graphics_y_start, pSelectedTrip);
                    //если точка существует
                    canvas.drawLine(pxValue, pyValue, pxNextValue, pyValue, pLineGraphics);
                    canvas.drawLine(pxNextValue, pyValue, pxNextValue, pyNextValue, pLineGraphics);
                } else {//если точки в данны не существет
                    if (selectTrip)//рисуем выбранный цвет в зоне поездок
                        canvas.drawRect(pxValue, graphics_y_end, pxNextValue, graphics_y_start, pSelectedTrip);
                    else//иначе стандартный
                        canvas.drawRect(pxValue, graphics_y_end, pxNextValue, graphics_y_start, pEmptySpaceGraphic);
                    //следующая точка пропускается
                    i++;
                }
            }
        }
        //последний отрезок графика
        pxValue = graphics_x_start + timePoints.getPoints().get(timePoints.getPoints().size() - 2).getPxValue();
        pyValue = graphics_y_start - timePoints.getPoints().get(timePoints.getPoints().size() - 2).getPyValue();
        pxNextValue = graphics_x_start + timePoints.getPoints().get(timePoints.getPoints().size() - 1).getPxValue();
        pyNextValue = graphics_y_start - timePoints.getPoints().get(timePoints.getPoints().size() - 1).getPyValue();
        canvas.drawLine(pxValue, pyValue, pxNextValue, pyValue, pLineGraphics);
        canvas.drawLine(pxNextValue, pyValue, pxNextValue, pyNextValue, pLineGraphics);
    }

    /**
     * Получаем минимальное и максимальное значение для графика
     */
    @Override
    protected void getMinMaxValue() {
        // The 0..1 defaults keep a non-zero range when there are no records.
        sensorValueMin = (float) 0;
        sensorValueMax = (float) 1;
        if (geoLogMovingVehicles != null && geoLogMovingVehicles.size() > 0) {//если есть записи по точкам графика
            //определим для 0 точки значение
            if (geoLogMovingVehicles.get(0) != null && geoLogMovingVehicles.get(0).getSpeed() > -1) {
                if (geoLogMovingVehicles.get(0).getSpeed() >= 0) {
                    sensorValueMin = (float) geoLogMovingVehicles.get(0).getSpeed();
                    sensorValueMax = (float) geoLogMovingVehicles.get(0).getSpeed();
                }
            }
            for (int i = 0; i < geoLogMovingVehicles.size(); i++) {
                // Negative speeds never lower the minimum.
                if (sensorValueMin > geoLogMovingVehicles.get(i).getSpeed() && geoLogMovingVehicles.get(i).getSpeed() >= 0)
                    sensorValueMin = (float) geoLogMovingVehicles.get(i).getSpeed();
                if (sensorValueMax < geoLogMovingVehicles.get(i).getSpeed())
                    sensorValueMax = (float) geoLogMovingVehicles.get(i).getSpeed();
                // These are written on every pass, so the values after the last record remain, cut
                // to whole numbers.
                timePoints.setMax(sensorValueMax.longValue());
                timePoints.setMin(sensorValueMin.longValue());
            }
        }
    }

    @Override
    protected void prepareArrayForGraphics() {
        int id;
        for (int i = 0; i < timePoints.getPoints().size(); i++) {
            //устанавливаем значение к точке
            if (timePoints.getPoints().get(i).isEmpty() == false) {//если в логах данных присутствует точка
                //индекс найденной точки в массиве
                id = UtilHistoryVehicle.getIndexArrayLogsGeoList(timePoints.getPoints().get(i).getTimePoint(), geoLogMovingVehicles);
                // Only an exact time match is used. Index 0, -1 (no record at that time) and
                // speeds of 0 or less all fall back to the minimum.
                if (id > 0) {
                    if (geoLogMovingVehicles.get(id).getSpeed() > 0) {//у первой точки ноль скорастей
                        timePoints.getPoints().get(i).setValue(geoLogMovingVehicles.get(id).getSpeed());
                        timePoints.getPoints().get(i).setDisplayValuePoint("" + geoLogMovingVehicles.get(id).getSpeed());
                    } else {//то установим минималдьно (ноль)
                        timePoints.getPoints().get(i).setValue(sensorValueMin.intValue());
                        timePoints.getPoints().get(i).setDisplayValuePoint("" + sensorValueMin);
                    }
                } else {//если точка не найдена

                    timePoints.getPoints().get(i).setValue(sensorValueMin.intValue());
                    timePoints.getPoints().get(i).setDisplayValuePoint("" + sensorValueMin);
                }
            } else {//если точка не находится в списке логов
                timePoints.getPoints().get(i).setValue(sensorValueMin.intValue());
                timePoints.getPoints().get(i).setDisplayValuePoint("" + sensorValueMin);
            }
            timePoints.getPoints().get(i).setUnit_value(getResources().getString(R.string.kmph));
        }
    }

    @Override
    protected void prepareArrayForDrawing() {
        maxValueY = end_coordinate_y;
        minValueY = start_coordinate_y;
        // Plot height in pixels: start_coordinate_y is the bottom and end_coordinate_y the top.
        lengthY = minValueY - maxValueY;
        // deltaY is pixels per speed unit. For example, lengthY 150 with speeds 0..60 gives 2.5,
        // so 30 km/h sits 75 above the baseline. With a flat range deltaY is lengthY, every value
        // equals the minimum, and y is 0.
        if (sensorValueMax - sensorValueMin != 0)
            deltaY = lengthY / (sensorValueMax - sensorValueMin);
        else
            deltaY = lengthY;
        //region Масштабируем координаты времени
        for (int i = 0; i < timePoints.getPoints().size(); i++) {
            // Time since chart start divided by the period per unit, cut to a whole number, then
            // times dp_screen for pixels. For example, 3600 after start with a period of 60 gives
            // 60, which is 180 px at density 3. Times before the start clamp to 0.
            float x = (int) ((Long.valueOf(timePoints.getPoints().get(i).getTimePoint()) - timePoints.getStartTime()) / getPeiodTimeX());
            if (x < 0)
                x = 0;
            timePoints.getPoints().get(i).setDp_x_graph(x);//масштабируем точки для отображения на графике
            timePoints.getPoints().get(i).setPxValue(x * dp_screen);//масштабируем точку для холста графика
            //endregion
            //region Масштабируем значения По оси Oy
            float y;
            if (timePoints.getPoints().get(i).isEmpty() == true)//если точка пустая то ее значение  равно миниму на графике
                y = 0;
            else
                y = (timePoints.getPoints().get(i).getValue() - sensorValueMin) * deltaY;
            timePoints.getPoints().get(i).setDp_y_graph(y);//масштабируем точки для отображения на графике
            timePoints.getPoints().get(i).setPyValue(y * dp_screen);//масштабируем точку для холста графика
        }
        // ArrayList.clone copies the list but not the TimePoint objects, so this snapshot shares
        // points with timePoints. It is taken before the list is narrowed to the screen width.
        timePointsStandards = (ArrayList<TimePoint>) timePoints.getPoints().clone();
        zipGraphicsArrrayByWidth(dp_screenSizeWidth);
    }
}
