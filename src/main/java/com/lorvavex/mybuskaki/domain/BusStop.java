/*
 * Models a bus stop with its ID, title, road, coordinates, distance, non-stop flag and
 * last-visited date, and adds text and map-marker helpers around it. Static helpers rewrite words:
 * insertAbbreviations swaps four long search words for short forms inside a list, while
 * expandRoadAbbreviation and compressRoadToAbbreviation convert road names between short and long
 * forms. getBusServicesAsText looks up the stop's services through DataMall and folds suffixed
 * variants into one comma-separated line. The generateBusStopMarkerBitmap overloads all funnel
 * into the five-argument version, which draws a pin, a title and optionally a boxed label into a
 * new bitmap.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.text.TextPaint;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.ListHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.MetricHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BusStop {
    /**
     * Marker styles for generateBusStopMarkerBitmap; any value other than MARKER_DISABLED or
     * MARKER_HIGHLIGHT is drawn in the normal style.
     */
    public static final int MARKER_NORMAL = 1;
    public static final int MARKER_HIGHLIGHT = 2;
    public static final int MARKER_DISABLED = 3;

    private String busStopID;
    private String title;
    private String road;
    private float longitude;
    private float latitude;
    private int distance;

    private boolean nonStop;
    private Date lastVisited;

    /**
     * Replaces the exact lowercase words singapore, international, commonwealth and aerospace in
     * the given list with s'pore, intl, c'wealth and a'space. The list passed in is changed in
     * place and also returned, so it must support add and remove. Short forms are appended at the
     * end and each original is then removed, so [singapore, poly] becomes [poly, s'pore]. A short
     * form already in the list is not added again, but its original is still removed.
     */
    public static List<String> insertAbbreviations(List<String> list) {
        // create list of commonly used abbreviations, keep originals
        List<String> listAbbr = new ArrayList<String>();
        List<String> listOrig = new ArrayList<String>();
        for (String text: list) {
            if (text.equals("singapore")) {
                if (!listAbbr.contains("s'pore")) {
                    listAbbr.add("s'pore");
                    listOrig.add("singapore");
                }
            } else if (text.equals("international")) {
                if (!listAbbr.contains("intl")) {
                    listAbbr.add("intl");
                    listOrig.add("international");
                }
            } else if (text.equals("commonwealth")) {
                if (!listAbbr.contains("c'wealth")) {
                    listAbbr.add("c'wealth");
                    listOrig.add("commonwealth");
                }
            } else if (text.equals("aerospace")) {
                if (!listAbbr.contains("a'space")) {
                    listAbbr.add("a'space");
                    listOrig.add("aerospace");
                }
            }
        }

        // add abbreviations to list
        for (String text: listAbbr) {
            // The contains check keeps the list from gaining a second copy of a short form that
            // was already present.
            if (!list.contains(text)) { list.add(text); }
        }

        // remove originals from list
        for (String text: listOrig) { list.remove(text); }

        return list;
    }

    /**
     * Expands whole-word road abbreviations one after another, so 'Upp Bt Timah Rd' becomes 'Upper
     * Bukit Timah Road'. The word-boundary anchors stop partial matches, so 'Gdns' is not touched
     * by the 'Gdn' rule and 'Terr' is not touched by 'Ter'. The rules from Sg onward fire only
     * when a period follows, and they consume it, so 'Sg. Kadut' gives 'Sungei Kadut'. The last
     * rule must stay after the St rule: 'St. John' first becomes 'Street. John' and is then turned
     * back into 'St. John', and any 'Street.' in the input also ends as 'St.'.
     */
    public static String expandRoadAbbreviation(String road) {
        // warning: do not change order of calls
        return road.replaceAll("\\b(St)\\b", "Street")
                .replaceAll("\\b(Rd)\\b", "Road")
                .replaceAll("\\b(Nth)\\b", "North")
                .replaceAll("\\b(Jln)\\b", "Jalan")
                .replaceAll("\\b(Dr)\\b", "Drive")
                .replaceAll("\\b(Blvd)\\b", "Boulevard")
                .replaceAll("\\b(Ave)\\b", "Avenue")
                .replaceAll("\\b(Stn)\\b", "Station")
                .replaceAll("\\b(Int)\\b", "Interchange")
                .replaceAll("\\b(Gdns)\\b", "Gardens")
                .replaceAll("\\b(Gdn)\\b", "Garden")
                .replaceAll("\\b(Sth)\\b", "South")
                .replaceAll("\\b(Kg)\\b", "Kampong")
                .replaceAll("\\b(Mt)\\b", "Mount")
                .replaceAll("\\b(S'goon)\\b", "Serangoon")
                .replaceAll("\\b(Upp)\\b", "Upper")
                .replaceAll("\\b(Bt)\\b", "Bukit")
                .replaceAll("\\b(Tg)\\b", "Tanjong")
                .replaceAll("\\b(Lor)\\b", "Lorong")
                .replaceAll("\\b(Cres)\\b", "Crescent")
                .replaceAll("\\b(Pk)\\b", "Park")
                .replaceAll("\\b(Ctrl)\\b", "Central")
                .replaceAll("\\b(Cl)\\b", "Close")
                .replaceAll("\\b(Lk)\\b", "Link")
                .replaceAll("\\b(C\'wealth)\\b", "Commonwealth")
                .replaceAll("\\b(Temp)\\b", "Temporary")
                .replaceAll("\\b(Ter)\\b", "Terminal")
                .replaceAll("\\b(Terr)\\b", "Terrace")
                .replaceAll("\\b(Sg)\\b\\.", "Sungei")
                .replaceAll("\\b(Wk)\\b\\.", "Walk")
                .replaceAll("\\b(Gr)\\b\\.", "Grove")
                .replaceAll("\\b(Svc)\\b\\.", "Service")
                .replaceAll("\\b(Pl)\\b\\.", "Place")
                .replaceAll("\\b(Extn)\\b\\.", "Extension")
                .replaceAll("\\b(Street)\\b\\.", "St.");
    }

    /**
     * Shortens only the whole words Bukit, South, North, Sungei and Serangoon, so 'Upper Bukit
     * Timah Road' becomes 'Upper Bt Timah Road'. Unlike the expansion, it adds no periods, and a
     * null road throws.
     */
    public static String compressRoadToAbbreviation(String road) {
        return road.replaceAll("\\b(Bukit)\\b", "Bt")
                   .replaceAll("\\b(South)\\b", "Sth")
                   .replaceAll("\\b(North)\\b", "Nth")
                   .replaceAll("\\b(Sungei)\\b", "Sg")
                   .replaceAll("\\b(Serangoon)\\b", "S\'goon");
    }

    /**
     * Expanded form of the stored road; this throws if the road was never set.
     */
    public String getRoadWithoutAbbreviation() {
        return expandRoadAbbreviation(road);
    }

    /**
     * Builds a line such as '174/e, 178/A/B' from the services that DataMall lists for this stop.
     * After sorting by normalized number, each service number is split into a base and one suffix
     * letter. A service whose base matches the current group's base only appends '/suffix';
     * otherwise it starts a new comma-separated entry written with its full number. Trace: 174,
     * 174e, 178, 178A, 178B gives '174', '/e', ', 178', '/A', '/B'. Any exception is logged and
     * yields an empty string.
     */
    public String getBusServicesAsText(Context context) {
        try {
            // get bus services of this bus stop
            List<BusService> services = DataMall.getBusServices(context, getBusStopId());

            // build bus services text
            StringBuilder serviceNums = new StringBuilder();

            // sort bus services by normalized service number
            ListHelper.sort(services, (service1, service2) -> service1.getNormalizedServiceNumber().compareTo(service2.getNormalizedServiceNumber()));

            // iterate through list of bus services, strip away alpha suffixes such as W, E, M, G, etc.
            // note: caters for duplicate or multiple bus services
            serviceNums.setLength(0);
            // State of the running group: the base number of the current entry, the last full
            // number handled, and the last suffix appended to the entry.
            String prevNumberWithoutAlpha = null;
            String prevNumber = null;
            String prevAlpha = null;
            for (BusService service: services) {
                // if current number is duplicate as the previous number then skip it
                String servNum = service.getServiceNumber();
                // Skips a number equal to the one just handled, so a repeated adjacent 178A adds
                // nothing.
                if (prevNumber != null && prevNumber.equals(servNum)) {
                    continue;
                }

                // parse service number by trying to find an alpha suffix (A, B, C, e, E, M, G, W, T)
                String suffixAlpha = "";
                String numberWithoutAlpha = servNum;
                // Only the first matching letter in this order is stripped, and only one
                // character, so '10e' splits into '10' and 'e', while '10AB' keeps the base '10A'.
                String[] alphaSuffixes = {"A", "B", "C", "e", "E", "M", "G", "W", "T"};
                for (String suf: alphaSuffixes) {
                    if (servNum.endsWith(suf)) {
                        suffixAlpha = suf;
                        numberWithoutAlpha = servNum.substring(0, servNum.length() - suffixAlpha.length());
                        break;
                    }
                }

                // build bus services text, grouping by service number without alpha suffix, for example:
                // 145, 146, 147, 174/e, 175, 178/A/B/C/G, 181, ...
                if (prevNumberWithoutAlpha != null && prevNumberWithoutAlpha.equals(numberWithoutAlpha)) {
                    // Within a group, a suffix is written only if it is non-empty and differs from
                    // the last one written, so a plain number falling inside a group adds nothing.
                    if (!suffixAlpha.isEmpty() && !suffixAlpha.equals(prevAlpha)) {
                        serviceNums.append("/");
                        serviceNums.append(suffixAlpha);
                        prevAlpha = suffixAlpha;
                    }
                    prevNumber = servNum;
                    continue;
                }
                if (serviceNums.length() > 0) {
                    serviceNums.append(", ");
                }
                serviceNums.append(service.getServiceNumber());
                prevNumberWithoutAlpha = numberWithoutAlpha;
                // Reset so that the first suffixed variant of a new base is appended; for example,
                // after '178/A' the services 179 and 179A must still give '179/A'.
                prevAlpha = null;  // ensure we do not miss out the next |= XX/A/B/C| sequence

                prevNumber = servNum;
            }
            return serviceNums.toString();
        } catch (Exception e) {
            Logger.error(e);
            return "";
        }
    }

    /**
     * Draws a normal-style marker whose label is this stop's title, by delegating through the
     * four-argument overload.
     */
    public Bitmap generateBusStopMarkerBitmap(Context context, String title, boolean hasBusRoutes) {
        return generateBusStopMarkerBitmap(context, title, hasBusRoutes, MARKER_NORMAL);
    }

    /**
     * Always draws the boxed-label variant, using a label chosen by the caller.
     */
    public Bitmap generateBusStopMarkerBitmap(Context context, String title, String label, int markerType) {
        return generateBusStopMarkerBitmap(context, title, true, label, markerType);
    }

    public Bitmap generateBusStopMarkerBitmap(Context context, String title, boolean hasBusRoutes, int markerType) {
        // Uses getTitle() as the label text, while the title parameter is what gets drawn over the
        // pin.
        return generateBusStopMarkerBitmap(context, title, hasBusRoutes, getTitle(), markerType);
    }

    /**
     * Returns a transparent bitmap sized to its content, or a 1×1 empty bitmap if anything throws,
     * for instance on a null label or title. Text is measured with a 12dip paint, the padding is
     * 6dip and the pin is an 18dip square. With hasBusRoutes, the bitmap is as wide as the label
     * plus two paddings and as tall as the pin plus the label plus two paddings. The pin sits
     * centred on top with the title over it, and the label sits below in a filled rounded box with
     * a white border. Without hasBusRoutes, only the pin and the title are drawn.
     */
    public Bitmap generateBusStopMarkerBitmap(Context context, String title, boolean hasBusRoutes,
                                              String label, int markerType) {
        try {
            int pinWidth, pinHeight, imgWidth, imgHeight, padding, strokeWidth;

            // measure label text
            Rect bounds = new Rect();
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(MetricHelper.dipToPixel(context, 12));
            textPaint.getTextBounds(label, 0, label.length(), bounds);
            padding = MetricHelper.dipToPixel(context, 6);
            int labelBoxHeight = bounds.height() + padding * 2;
            // The label's offsets are saved because bounds is reused for the title later.
            // getTextBounds reports left and top relative to the text origin, with top negative
            // above the baseline.
            int labelLeft = bounds.left;
            int labelTop = bounds.top;

            int resMarkerID;
            int fillColor;
            int textFillColor;

            // set marker properties depending on selected marker type
            if (markerType == MARKER_DISABLED) {
                resMarkerID = ThemeManager.resolveResourceId(context, R.attr.marker_pin_disabled);
                fillColor = Color.rgb(100, 100, 100);       // grey
                textFillColor = ThemeManager.getColor(context, R.attr.markerDisabledTextColor);
            } else if (markerType == MARKER_HIGHLIGHT) {
                // Highlighted pins use a fixed image rather than a themed attribute.
                resMarkerID = R.mipmap.theme4_marker_pin_highlighted;
                fillColor = Color.rgb(255, 165, 0);        // orange
                textFillColor = Color.rgb(255, 255, 255);  // white
            } else {
                resMarkerID = ThemeManager.resolveResourceId(context, R.attr.marker_pin);
                fillColor = Color.rgb(100, 100, 100);      // grey
                textFillColor = ThemeManager.getColor(context, R.attr.markerTextColor);
            }

            if (hasBusRoutes) {
                // pin width and height
                pinWidth = MetricHelper.dipToPixel(context, 18);
                pinHeight = MetricHelper.dipToPixel(context, 18);

                // strokeWidth for border
                strokeWidth = MetricHelper.dipToPixel(context, 1);

                textPaint.getTextBounds(label, 0, label.length(), bounds);
                imgWidth = bounds.width() + padding * 2;  // padding on 2 sides, left and right
                imgHeight = bounds.height() + pinHeight + padding * 2;  // label box at the bottom
                Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_4444);

                // render it via canvas
                Canvas canvas = new Canvas(bitmap);
                bitmap.eraseColor(Color.TRANSPARENT);

                // draw location pin
                Bitmap pinBitmap = BitmapFactory.decodeResource(context.getResources(), resMarkerID);
                Rect source = new Rect(0, 0, pinBitmap.getWidth() - 1, pinBitmap.getHeight() - 1);
                // Centres the pin horizontally: a 100px image with a 27px pin places it from x 36
                // to 63.
                Rect dest = new Rect((imgWidth - pinWidth) / 2, 0, (imgWidth - pinWidth) / 2 + pinWidth, pinHeight);
                canvas.drawBitmap(pinBitmap, source, dest, null);
                // The decoded pin is freed once drawn, because its pixels are already on the
                // marker's canvas.
                pinBitmap.recycle();

                // draw bus stop text
                textPaint.getTextBounds(title, 0, title.length(), bounds);
                textPaint.setColor(textFillColor);
                // Subtracting bounds.left and bounds.top turns the measured box into a baseline
                // position that centres the title in the pin area. For example, a 10px tall title
                // with top -10 inside an 18px pin gets baseline 10 + 4 = 14.
                canvas.drawText(title, -bounds.left + (imgWidth - bounds.width()) / 2,
                        -bounds.top + (pinHeight - bounds.height()) / 2, textPaint);

                // draw bus routes bgnd and text
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                // The box spans from the pin's bottom edge to the bitmap's last row and column.
                float left = 0; float top = pinHeight; float right = imgWidth - 1; float bottom = imgHeight - 1;
                RectF rect = new RectF(left, top, right, bottom);
                canvas.drawRoundRect(rect, padding, padding, paint);

                // draw rectangle border
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(strokeWidth);
                // In this branch the label text is always white; textFillColor only colours the
                // title.
                textPaint.setColor(Color.WHITE);
                RectF rect2 = new RectF(left, top, right, bottom);
                canvas.drawRoundRect(rect2, padding, padding, paint);

                // write text
                canvas.drawText(label, -labelLeft + padding, -labelTop + pinHeight + padding, textPaint);
                return bitmap;
            } else {
                // no bus routes
                // pin width and height
                pinWidth = MetricHelper.dipToPixel(context, 18);
                pinHeight = MetricHelper.dipToPixel(context, 18);

                Bitmap bitmap = Bitmap.createBitmap(pinWidth, labelBoxHeight + pinHeight, Bitmap.Config.ARGB_4444);

                // render it via canvas
                Canvas canvas = new Canvas(bitmap);
                bitmap.eraseColor(Color.TRANSPARENT);

                // draw location pin
                Bitmap pinBitmap = BitmapFactory.decodeResource(context.getResources(), resMarkerID);
                Rect source = new Rect(0, 0, pinBitmap.getWidth() - 1, pinBitmap.getHeight() - 1);
                Rect dest = new Rect(0, 0, pinWidth, pinHeight);
                canvas.drawBitmap(pinBitmap, source, dest, null);
                pinBitmap.recycle();

                // draw bus stop text
                textPaint.getTextBounds(title, 0, title.length(), bounds);
                textPaint.setColor(textFillColor);
                canvas.drawText(title, -labelLeft + (pinWidth - bounds.width()) / 2,
                        -labelTop + (pinHeight - bounds.height()) / 2, textPaint);
                return bitmap;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        // Reached only after an exception, so callers always receive a bitmap.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
    }

    public Location getLocation() {
        // The Location has an empty provider name, and only latitude and longitude are set, with
        // the float coordinates widened to double.
        Location loc = new Location("");
        loc.setLatitude(getLatitude());
        loc.setLongitude(getLongitude());
        return loc;
    }

    public String getBusStopId() { return busStopID; }

    public void setBusStopId(String busStopID) { this.busStopID = busStopID; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getRoad() { return road; }

    public void setRoad(String road) { this.road = road; }

    public float getLongitude() { return longitude; }

    public void setLongitude(float longitude) { this.longitude = longitude; }

    public float getLatitude() { return latitude; }

    public void setLatitude(float latitude) { this.latitude = latitude; }

    public int getDistance() { return distance; }

    public void setDistance(int distance) { this.distance = distance; }

    public boolean isNonStop() {
        return nonStop;
    }

    public void setNonStop(boolean nonStop) {
        this.nonStop = nonStop;
    }

    public Date getLastVisited() {
        return lastVisited;
    }

    public void setLastVisited(Date lastVisited) {
        this.lastVisited = lastVisited;
    }
}
