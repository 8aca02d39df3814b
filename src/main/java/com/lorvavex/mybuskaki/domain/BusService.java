/*
 * Models one bus service: its number, operator, category, the first and last stop IDs for each of
 * up to two directions, and for loops a location text and stop list. The name lookups pick a stop
 * ID from directionType and a direction string, then ask DataMall for that stop's title; the start
 * and end lookups use the direction-1 IDs for LOOP services. clone makes per-direction copies that
 * carry their own direction and visit, which getStartBusStopId and getEndBusStopId then read. The
 * class also turns service numbers into sortable strings and draws a map marker bitmap with a bus
 * icon and a label.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.MetricHelper;

public class BusService {
	
	/**
	 * Values for directionType; any other value falls to the default branch of getDestination, the
	 * same one SINGLE_DIRECTION uses.
	 */
	public static final int SINGLE_DIRECTION = 1; 
    public static final int DUAL_DIRECTION = 2; 
    public static final int LOOP = 3; 

    private String serviceNumber;		// main service number, e.g. 97
    private String operator;			// e.g. SBST
    private String direction1FirstBusStopID; 		
    private String direction1LastBusStopID;
    private String direction2FirstBusStopID; 		
    private String direction2LastBusStopID;
    private String loopLocation;		// if this is a loop service, this will be the description of its location. 
    										// Multiple locations are separated by "/", e.g. Ngee Ann Poly / Bt Panjang MRT
    private String loopBusStopIds;			// comma-separated list of the ids of the bus stops in  a loop service
    
    
    private String category; 			// e.g. Weekday 
    private int directionType; 			// 1: single;  2: dual; 3: loop
    private String normalizedServiceNumber;			// e.g. 097, 097m
    private boolean directional;		// set to true on clones created for a specific direction
    private String direction;			// direction value (e.g. 1 or 2)
    private int visit;					// sequence of visit (e.g. 1 or 2)

    /**
     * Copies the descriptive fields of busService into a new instance and marks it directional
     * with the given direction and visit. The source's own directional, direction and visit are
     * not carried over. A cached normalizedServiceNumber that is still null stays null and is
     * worked out on first use.
     */
    public static BusService clone(BusService busService, String direction, int visit){
    	BusService bs = new BusService();
    	bs.serviceNumber = busService.serviceNumber;
    	bs.operator  = busService.operator;
    	bs.category  = busService.category;
    	bs.direction1FirstBusStopID  = busService.direction1FirstBusStopID;
    	bs.direction1LastBusStopID   = busService.direction1LastBusStopID;
    	bs.direction2FirstBusStopID  = busService.direction2FirstBusStopID;
    	bs.direction2LastBusStopID   = busService.direction2LastBusStopID;
    	bs.loopLocation = busService.loopLocation;
    	bs.loopBusStopIds = busService.loopBusStopIds;
    	bs.directionType = busService.directionType;
    	bs.normalizedServiceNumber = busService.normalizedServiceNumber;
    	
    	bs.directional = true;
    	bs.direction = direction;
    	bs.visit = visit;
    	
    	return bs;
    }

    // zero-padded, lower-case form of the service number (e.g. 123e -> 123e, 7 -> 007) so that services sort in numeric order
 	public String getNormalizedServiceNumber(){
 		if(normalizedServiceNumber == null)
 			normalizedServiceNumber = convertServiceNumberToComparableString(this.serviceNumber);
 		return normalizedServiceNumber;
 	}
 	
 	public String getNonDirectionalServiceNumber(){
 		return serviceNumber;
 	}

    /**
     * Splits input into a leading run of letters, then a run of digits, then whatever remains, and
     * emits the number zero-padded to three digits, then the lower-cased prefix, then the
     * lower-cased rest. For example "NR7a" gives prefix "NR", number "7" and rest "a", so the
     * result is "007nra". Input must be non-null and must have at least one digit right after any
     * prefix, or Integer.valueOf throws NumberFormatException. Numbers above 999 are not padded,
     * so "1234" stays "1234".
     */
    public static String convertServiceNumberToComparableString(String input) {
        int len = input.length();
        int i = 0;
        String alpha = "";

        for (; i < len; i++) {
            char c = input.charAt(i);
            if (!Character.isLetter(c))
                break;
            alpha += c;
        }

        String num = "";
        for (; i < len; i++) {
            char c = input.charAt(i);
            if (!Character.isDigit(c))
                break;
            num += c;
        }

        String leftover = "";
        for (; i < len; i++)
            leftover += input.charAt(i);

        String result = String.format("%03d%s%s", Integer.valueOf(num), alpha.toLowerCase(), leftover.toLowerCase());

        return result;
    }

    /**
     * With no direction given, the direction-1 ID is preferred and the direction-2 ID is used only
     * when it is null, so a service stored with only its second direction still resolves. A LOOP
     * service always takes the direction-1 first stop.
     */
    public String getStartBusStopName(Context context){
    	return DataMall.getBusStopTitleById(context, directionType == LOOP ? direction1FirstBusStopID : (direction1FirstBusStopID == null ? direction2FirstBusStopID : direction1FirstBusStopID)); 
    }
    
    /**
     * Any direction other than "1", including null, selects the direction-2 stop.
     */
    public String getStartBusStopName(Context context, String direction){
    	return DataMall.getBusStopTitleById(context, directionType == LOOP ? direction1FirstBusStopID : ("1".equals(direction) ? direction1FirstBusStopID : direction2FirstBusStopID)); 
    }
    
    public String getEndBusStopName(Context context, String direction){
    	return DataMall.getBusStopTitleById(context, directionType == LOOP ? direction1LastBusStopID : ("1".equals(direction) ? direction1LastBusStopID : direction2LastBusStopID)); 
    }
    
    public String getEndBusStopName(Context context){
    	return DataMall.getBusStopTitleById(context, directionType == LOOP ? direction1LastBusStopID : (direction1LastBusStopID == null ? direction2LastBusStopID : direction1LastBusStopID)); 
    }
    
    /**
     * For LOOP this returns the loop description text, not a stop title, so the result may hold
     * several "/"-separated locations.
     */
    public String getEndBusStopOrLoopName(Context context, String direction){
    	return directionType == LOOP ? getLoopLocation() : DataMall.getBusStopTitleById(context, "1".equals(direction) ? direction1LastBusStopID : direction2LastBusStopID);
    }

    public String getEndBusStopOrLoopName(Context context){
    	return directionType == LOOP ? getLoopLocation() : DataMall.getBusStopTitleById(context, (direction1LastBusStopID == null ? direction2LastBusStopID : direction1LastBusStopID));
    }
    
    /**
     * Reads the direction set on this instance, usually by clone. When it is null or not "1", the
     * direction-2 IDs are returned, and this holds for LOOP services too.
     */
    public String getStartBusStopId(){
    	return "1".equals(direction) ? direction1FirstBusStopID : direction2FirstBusStopID;
    }
    
    public String getEndBusStopId(){
    	return "1".equals(direction) ? direction1LastBusStopID : direction2LastBusStopID;
    }

    /**
     * Uses visit 1.
     */
    public String getDestination(Context context, String direction, String busStopId){
    	return getDestination(context, direction, busStopId, 1);
    }

    /**
     * For a loop with a stop given, the text comes from DataMall for that stop, direction and
     * visit. Without a stop, the full loop description is returned.
     */
    public String getDestination(Context context, String direction, String busStopId, int visit){
    	// DUAL_DIRECTION picks the last stop of the requested direction. Every other type,
    	// including SINGLE_DIRECTION, takes the direction-1 last stop, or the direction-2 last
    	// stop when that is null.
    	switch(directionType){
	        case BusService.LOOP:
	        	
	        	if(busStopId != null){
	        		return DataMall.getBusServiceLoopLocation(context, this, direction, busStopId, visit);
	        	}
	        	else{
	        		return getLoopLocation();
	        	}
	        case BusService.DUAL_DIRECTION:
	        	return DataMall.getBusStopTitleById(context, "1".equals(direction) ? direction1LastBusStopID : direction2LastBusStopID);
	        default:
	        	return DataMall.getBusStopTitleById(context, (direction1LastBusStopID == null ? direction2LastBusStopID : direction1LastBusStopID));
        }
    }
    
    public String getServiceNumber() {
		return serviceNumber;
	}
	public void setServiceNumber(String serviceNumber) {
		this.serviceNumber = serviceNumber;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getDirection1FirstBusStopID() {
		return direction1FirstBusStopID;
	}

	public String getDirection1LastBusStopID() {
		return direction1LastBusStopID;
	}

	public String getDirection2FirstBusStopID() {
		return direction2FirstBusStopID;
	}

	public String getDirection2LastBusStopID() {
		return direction2LastBusStopID;
	}

	public void setDirection1FirstBusStopID(String direction1FirstBusStopID) {
		this.direction1FirstBusStopID = direction1FirstBusStopID;
	}

	public void setDirection1LastBusStopID(String direction1LastBusStopID) {
		this.direction1LastBusStopID = direction1LastBusStopID;
	}

	public void setDirection2FirstBusStopID(String direction2FirstBusStopID) {
		this.direction2FirstBusStopID = direction2FirstBusStopID;
	}

	public void setDirection2LastBusStopID(String direction2LastBusStopID) {
		this.direction2LastBusStopID = direction2LastBusStopID;
	}

	public String getLoopLocation() {
		return loopLocation;
	}
	
	/**
	 * Splits on "/" without trimming, so "A / B" gives "A " and " B". A null or empty value gives
	 * an empty array.
	 */
	public String[] getLoopLocationsAsArray(){
		if(loopLocation == null || loopLocation.isEmpty())
			return new String[0];
		return loopLocation.split("/");
	}
	
	public void setLoopLocation(String loopLocation) {
		this.loopLocation = loopLocation;
	}

	public String getLoopBusStopIds() {
		return loopBusStopIds;
	}
	
	/**
	 * Follows the same rule with "," as the separator, and each entry keeps any surrounding
	 * spaces.
	 */
	public String[] getLoopBusStopIdsAsArray(){
		if(loopBusStopIds == null || loopBusStopIds.isEmpty())
			return new String[0];
		return loopBusStopIds.split(",");
	}

	public void setLoopBusStopIds(String loopBusStopIds) {
		this.loopBusStopIds = loopBusStopIds;
	}

	public int getDirectionType() {
		return directionType;
	}
	public void setDirectionType(int directionType) {
		this.directionType = directionType;
	}

	public boolean isDirectional() {
		return directional;
	}

	public void setDirectional(boolean directional) {
		this.directional = directional;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public int getVisit() {
		return visit;
	}

	public void setVisit(int visit) {
		this.visit = visit;
	}

	/**
	 * Builds a bitmap 18dp wide. Its height is the 18dp icon plus the label's text height plus 6dp
	 * padding above and below. The themed bus icon is drawn into the top 18dp square, and the
	 * white label is centred over that same square. Any exception, including one from a null
	 * label, is logged and a 1x1 bitmap is returned instead, so callers never get null.
	 */
	public static Bitmap generateBusServiceMarkerBitmap(Context context, String label){
		Bitmap bmp;
		try {
			Rect boundText = new Rect();
			TextPaint textPaint = new TextPaint();  
	
			textPaint.setColor(Color.WHITE);
			textPaint.setAntiAlias(true);
	        textPaint.setTextSize(MetricHelper.dipToPixel(context, 12));
	        textPaint.getTextBounds(label, 0, label.length(), boundText);
	        
	        int padding = MetricHelper.dipToPixel(context, 6);
	        // Shifting left by one doubles the padding; for example, 12px padding and a 17px text
	        // height give 12*2+17 = 41px.
	        int height = (padding << 1) + boundText.height();
	        int textTop = boundText.top;
	        int textLeft = boundText.left;
	        
			// The icon resource comes from the theme attribute icon_bus through ThemeManager, so
			// the drawn icon follows the current theme.
			int drawableId = ThemeManager.resolveResourceId(context, R.attr.icon_bus);
	
			int imageWidth = MetricHelper.dipToPixel(context, 18);
			int imageHeight = MetricHelper.dipToPixel(context, 18);
		
			// ARGB_4444 keeps an alpha channel, so the erased background stays transparent around
			// the icon and text.
			bmp = Bitmap.createBitmap(imageWidth, height+imageHeight, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bmp);   
		
			bmp.eraseColor(Color.TRANSPARENT);
			
			Bitmap sticker = BitmapFactory.decodeResource(context.getResources(), drawableId);  
			// The source rectangle stops one pixel short of the icon's right and bottom edges, and
			// the destination rectangle scales it into the 18dp square at the top-left.
			canvas.drawBitmap(sticker, new Rect(0, 0, sticker.getWidth() - 1, sticker.getHeight() - 1), new Rect(0, 0, imageWidth, imageHeight), null);  
	
			// The decoded icon is needed only for this draw, so its pixel memory is freed here; it
			// must not be used after this line.
			sticker.recycle(); 
			
			textPaint.getTextBounds(label, 0, label.length(), boundText);
					        
	        // The bounds from getTextBounds are offsets from the text origin, and top is negative
	        // above the baseline, so subtracting left and top aligns the visible text box itself.
	        // For example, a 36px square, 20px-wide text and a left of 1 give x = -1 + (36-20)/2 =
	        // 7.
	        canvas.drawText(label, -textLeft + (imageWidth - boundText.width()) / 2, -textTop + (imageHeight - boundText.height()) / 2, textPaint);
		}
		catch(Exception e){
			Logger.error(e);
			bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
		}
		return bmp;     
	}
}
