/*
 * Holds the live or copied details of a single arriving bus and renders them into Android views.
 * copyFrom(JSONObject, Date) fills the fields from an arrival record (EstimatedArrival, Feature,
 * Type, Load, VisitNumber, Latitude, Longitude) and pairs them with a reference time. Every minute
 * or second value is the arrival time minus that reference time, truncated and clamped at zero.
 * setListDisplay and setQueueDisplay both treat a null arrival time as "no bus" and hide the
 * indicators. When a bus is present, they show load, vehicle type and wheelchair indicators, and
 * attach a listener that shows getDescription in a snackbar. clear and the copy-constructor-style
 * copyFrom reset or duplicate the state, but clear leaves order as it was.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalQueueHolder;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.SnackbarHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/*
 * Represents the details of an arriving bus belonging to a bus service.
 */
@SuppressWarnings("FieldCanBeLocal")
public class BusArrivalInfo
{
  /**
   * A single static formatter shared by every instance, used to parse EstimatedArrival timestamps
   * that carry a zone offset.
   */
  private static final SimpleDateFormat JSON_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

  public static final String VEHICLE_TYPE_SINGLE_DECK = "SD";
  public static final String VEHICLE_TYPE_BENDY = "BD";
  public static final String VEHICLE_TYPE_DOUBLE_DECK = "DD";

  public static final String LOAD_SEATS_AVAILABLE = "SEA";
  public static final String LOAD_STANDING_AVAILABLE = "SDA";
  public static final String LOAD_LIMITED_STANDING = "LSD";

  public static final String FEATURE_WAB = "WAB";

  /**
   * Position of this bus in the queue. getDescription maps these values to text, and any other
   * value yields an empty part.
   */
  public static final int ORDER_NEXT_BUS = 1;
  public static final int ORDER_SUBSEQUENT_BUS = 2;
  public static final int ORDER_THIRD_BUS = 3;

  private int order;
  /**
   * A null arrival time means there is no bus. Both display methods and the description branch on
   * it.
   */
  private Date arrivalTime;
  /**
   * The moment the arrival was measured against; the minute and second getters subtract it from
   * arrivalTime.
   */
  private Date referenceTime;
  private String load; /* load type */
  private String feature;
  private String vehicleType; /* single deck, double deck etc */
  private boolean scheduled;
  /**
   * Set to 1 when VisitNumber is missing or empty and when clear runs.
   */
  private int visit;
  /**
   * Null unless the record carried both coordinates as non-empty, non-zero values.
   */
  private Location location;

  public int getOrder()
  {
    return order;
  }

  public void setOrder(int order)
  {
    this.order = order;
  }

  public Date getArrivalTime()
  {
    return arrivalTime;
  }

  public void setArrivalTime(Date arrivalTime)
  {
    this.arrivalTime = arrivalTime;
  }

  public Date getReferenceTime()
  {
    return referenceTime;
  }

  public void setReferenceTime(Date referenceTime)
  {
    this.referenceTime = referenceTime;
  }

  public String getLoad()
  {
    return load;
  }

  public void setLoad(String load)
  {
    this.load = load;
  }

  public String getFeature()
  {
    return feature;
  }

  public void setFeature(String feature)
  {
    this.feature = feature;
  }

  public String getVehicleType()
  {
    return vehicleType;
  }

  public void setVehicleType(String vehicleType)
  {
    this.vehicleType = vehicleType;
  }

  public boolean isScheduled()
  {
    return scheduled;
  }

  public void setScheduled(boolean scheduled)
  {
    this.scheduled = scheduled;
  }

  public Location getLocation()
  {
    return location;
  }

  public void setLocation(Location location)
  {
    this.location = location;
  }

  public int getVisit()
  {
    return visit;
  }

  public void setVisit(int visit)
  {
    this.visit = visit;
  }

  /*
   * Displays the bus details for use in a list view.
   */
  public void setListDisplay(Context context,
                             TextView nextBusArrivalPanel,
                             ImageView nextBusVehicleTypeImage,
                             ImageView nextBusFeaturePanel,
                             View loadImage)
  {
    try
    {
      if(getArrivalTime() != null)
      {
        // Passes true so that a zero-minute arrival reads "Arr".
        nextBusArrivalPanel.setText(getArrivalTimeInMinutesAsString(true));

        // Seats-available hides the load indicator. Any other load, including null, shows it
        // tinted by getLoadAsColor, so a null load gets the fallback colour.
        if(LOAD_SEATS_AVAILABLE.equals(getLoad()))
          loadImage.setVisibility(View.INVISIBLE);
        else
        {
          loadImage.setBackgroundColor(getLoadAsColor());
          loadImage.setVisibility(View.VISIBLE);
        }

        // Buses due in under 30 seconds are italicised; for example, an arrival 25 seconds after
        // the reference time shows in italic and one at 45 seconds in normal type.
        if(getArrivalTimeInSeconds() < 30)
          nextBusArrivalPanel.setTypeface(null, Typeface.ITALIC);
        else
          nextBusArrivalPanel.setTypeface(null, Typeface.NORMAL);

        if(getVehicleType() != null)
        {
          switch(getVehicleType())
          {
            case VEHICLE_TYPE_SINGLE_DECK:
              // This branch uses INVISIBLE instead of GONE, so the image keeps its space and the
              // list rows stay aligned.
              nextBusVehicleTypeImage.setVisibility(View.INVISIBLE);
              break;

            case VEHICLE_TYPE_DOUBLE_DECK:
              nextBusVehicleTypeImage.setImageResource(ThemeManager.resolveResourceId(context, R.attr.icon_double_decker));
              nextBusVehicleTypeImage.setVisibility(View.VISIBLE);
              break;

            case VEHICLE_TYPE_BENDY:
              nextBusVehicleTypeImage.setImageResource(ThemeManager.resolveResourceId(context, R.attr.icon_bendy));
              nextBusVehicleTypeImage.setVisibility(View.VISIBLE);
              break;

            default:
              nextBusVehicleTypeImage.setVisibility(View.INVISIBLE);
          }
        }
        else
        {
          nextBusVehicleTypeImage.setVisibility(View.INVISIBLE);
        }

        /*
         * If the bus does not have wheel chair facility, display the wheel chair icon.
         * Otherwise, hide it.
         */
        if(FEATURE_WAB.equals(getFeature()))
          nextBusFeaturePanel.setVisibility(View.INVISIBLE);
        else
          nextBusFeaturePanel.setVisibility(View.VISIBLE);

        // The listener reads this instance when it is clicked. If the same views are later rebound
        // to another bus, the new call replaces the listener.
        View.OnClickListener clickListener = new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            String text = BusArrivalInfo.this.getDescription(context);

            SnackbarHelper.show(v, text);
          }
        };

        /*
         * Attach the same on-click listener to all the arrival view components.
         */
        nextBusArrivalPanel.setOnClickListener(clickListener);
        nextBusArrivalPanel.setClickable(true);
        nextBusVehicleTypeImage.setOnClickListener(clickListener);
        nextBusVehicleTypeImage.setClickable(true);
        nextBusFeaturePanel.setOnClickListener(clickListener);
        nextBusFeaturePanel.setClickable(true);
        loadImage.setOnClickListener(clickListener);
        loadImage.setClickable(true);
      }
      else
      {
        // No bus: the text is blanked and every indicator is hidden and made unclickable, but the
        // views keep their space.
        nextBusArrivalPanel.setText("");
        nextBusVehicleTypeImage.setVisibility(View.INVISIBLE);
        nextBusFeaturePanel.setVisibility(View.INVISIBLE);
        loadImage.setVisibility(View.INVISIBLE);

        nextBusArrivalPanel.setClickable(false);
        nextBusVehicleTypeImage.setClickable(false);
        nextBusFeaturePanel.setClickable(false);
        loadImage.setClickable(false);
      }
    }
    catch(Exception ex)
    {
      Logger.error(ex);
    }
  }

  /*
   * Displays the bus details in the given arrival queue holder.
   */
  public void setQueueDisplay(Context context,
                              BusArrivalQueueHolder holder,
                              boolean showArrivalTime)
  {
    // The holder is expected to expose all four views, and each one is used without a null check.
    TextView nextBusArrivalPanel = holder.nextBusArrivalPanel;
    ImageView nextBusVehicleTypeImage = holder.nextBusVehicleTypeImage;
    ImageView nextBusFeaturePanel = holder.nextBusFeaturePanel;
    View loadImage = holder.loadImage;

    if(getArrivalTime() != null)
    {
      // When showArrivalTime is false, the text is blanked while the other indicators are still
      // drawn.
      if(showArrivalTime)
        nextBusArrivalPanel.setText(getArrivalTimeInMinutesAsDetailedString(context));
      else
        nextBusArrivalPanel.setText("");

      // A null load is turned into "" because switching on a null String throws a
      // NullPointerException. Only the two standing loads show the indicator, and here it is
      // removed from layout with GONE.
      switch(getLoad() != null ? getLoad() : "")
      {
        case LOAD_SEATS_AVAILABLE:
          loadImage.setVisibility(View.GONE);
          break;

        case LOAD_STANDING_AVAILABLE:
        case LOAD_LIMITED_STANDING:
          loadImage.setBackgroundColor(getLoadAsColor());
          loadImage.setVisibility(View.VISIBLE);
          break;

        default:
          loadImage.setVisibility(View.GONE);
      }

      if(getVehicleType() != null)
      {
        switch(getVehicleType())
        {
          case VEHICLE_TYPE_SINGLE_DECK:
            nextBusVehicleTypeImage.setVisibility(View.INVISIBLE);
            break;

          case VEHICLE_TYPE_DOUBLE_DECK:
            nextBusVehicleTypeImage.setImageResource(ThemeManager.resolveResourceId(context, R.attr.icon_double_decker));
            nextBusVehicleTypeImage.setVisibility(View.VISIBLE);
            break;

          case VEHICLE_TYPE_BENDY:
            nextBusVehicleTypeImage.setImageResource(ThemeManager.resolveResourceId(context, R.attr.icon_bendy));
            nextBusVehicleTypeImage.setVisibility(View.VISIBLE);
            break;

          default:
            nextBusVehicleTypeImage.setVisibility(View.INVISIBLE);
        }
      }
      else
      {
        nextBusVehicleTypeImage.setVisibility(View.INVISIBLE);
      }

      /*
       * If the bus does not have wheel chair facility, display the wheel chair icon.
       * Otherwise, hide it.
       */
      if(FEATURE_WAB.equals(getFeature()))
        nextBusFeaturePanel.setVisibility(View.GONE);
      else
      {
        // The icon is resolved from a theme attribute, so it follows the active theme.
        nextBusFeaturePanel.setImageResource(ThemeManager.resolveResourceId(context, R.attr.icon_no_wheelchair));
        nextBusFeaturePanel.setVisibility(View.VISIBLE);
      }

      View.OnClickListener clickListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          String text = BusArrivalInfo.this.getDescription(context);

          SnackbarHelper.show(view, text);
        }
      };

      // Only the three indicators get the listener here; the arrival text panel is left without
      // one.
      nextBusVehicleTypeImage.setClickable(true);
      nextBusVehicleTypeImage.setOnClickListener(clickListener);

      nextBusFeaturePanel.setClickable(true);
      nextBusFeaturePanel.setOnClickListener(clickListener);

      loadImage.setClickable(true);
      loadImage.setOnClickListener(clickListener);
    }
    else
    {
      // No bus: the indicators use GONE and take no space. Their clickable state and any earlier
      // listeners are left as they were.
      nextBusArrivalPanel.setText("");
      nextBusVehicleTypeImage.setVisibility(View.GONE);
      nextBusFeaturePanel.setVisibility(View.GONE);
      loadImage.setVisibility(View.GONE);
    }
  }

  /*
   * Maps the load type to its color.
   */
  private int getLoadAsColor()
  {
    // Null becomes "" for the String switch. Any code outside the three known loads gets the last,
    // fallback colour.
    switch(getLoad() != null ? getLoad() : "")
    {
      case LOAD_SEATS_AVAILABLE:
        return Color.parseColor("#00ee00");

      case LOAD_STANDING_AVAILABLE:
        return Color.parseColor("#ff981a");

      case LOAD_LIMITED_STANDING:
        return Color.parseColor("#dd0000");

      default:
        return Color.parseColor("#ffffff");
    }
  }

  /*
   * Copies the bus information that was parsed from the JSON data.
   */
  public void copyFrom(JSONObject jsonObject,
                       Date referenceTime)
  {
    try
    {
      if(jsonObject != null)
      {
        try
        {
          // A null or empty EstimatedArrival gives a null arrival time, meaning no bus. The inner
          // try means a parse failure only nulls the time, and the remaining fields are still
          // read.
          this.setArrivalTime(!jsonObject.isNull("EstimatedArrival") && !jsonObject.getString("EstimatedArrival").equals("") ?
            JSON_DATE_FORMAT.parse(jsonObject.getString("EstimatedArrival")) : null);
        }
        catch(Exception ex)
        {
          Logger.error("#: error reading arrival time: %s", ex.getMessage());
          this.setArrivalTime(null);
        }

        this.setReferenceTime(referenceTime);
        this.setFeature(!jsonObject.isNull("Feature") ? jsonObject.getString("Feature") : null);
        this.setVehicleType(!jsonObject.isNull("Type") ? jsonObject.getString("Type") : null);
        this.setLoad(!jsonObject.isNull("Load") ? jsonObject.getString("Load") : null);
        // VisitNumber falls back to 1 when it is null or an empty string.
        this.setVisit(!jsonObject.isNull("VisitNumber") && !jsonObject.getString("VisitNumber").equals("") ?
          jsonObject.getInt("VisitNumber") : 1);

        // Both coordinates must be present, non-empty and non-zero; a 0.0 in either one is treated
        // as "no location" and clears it.
        if(!jsonObject.isNull("Latitude") && !jsonObject.isNull("Longitude") &&
           !jsonObject.getString("Latitude").isEmpty() && !jsonObject.getString("Longitude").isEmpty() &&
           jsonObject.getDouble("Latitude") != 0.0 && jsonObject.getDouble("Longitude") != 0.0)
        {
          // The Location is created with an empty provider name because it holds only coordinates.
          Location location = new Location("");

          location.setLatitude(jsonObject.getDouble("Latitude"));
          location.setLongitude(jsonObject.getDouble("Longitude"));

          this.setLocation(location);
        }
        else
          this.setLocation(null);

        // Data parsed here is live, so it is never marked as scheduled.
        this.setScheduled(false);
      }
      else
        this.clear();
    }
    catch(Exception ex)
    {
      // A failure in the outer block stops parsing part-way, so fields set before the failing one
      // keep their new values.
      Logger.error("#: error parsing json data: %s", ex.getMessage());
    }
  }

  /*
   * Copies the bus information from another.
   */
  public void copyFrom(BusArrivalInfo busArrivalInfo)
  {
    if(busArrivalInfo != null)
    {
      // Order is copied too. The Date and Location objects are assigned by reference, so both
      // instances share them.
      this.setOrder(busArrivalInfo.getOrder());
      this.setArrivalTime(busArrivalInfo.getArrivalTime());
      this.setReferenceTime(busArrivalInfo.getReferenceTime());
      this.setLoad(busArrivalInfo.getLoad());
      this.setFeature(busArrivalInfo.getFeature());
      this.setVehicleType(busArrivalInfo.getVehicleType());
      this.setScheduled(busArrivalInfo.isScheduled());
      this.setVisit(busArrivalInfo.getVisit());
      this.setLocation(busArrivalInfo.getLocation());
    }
    else
      this.clear();
  }

  /*
   * Clears the bus information.
   */
  public void clear()
  {
    // Order is not reset, so a cleared holder keeps its queue position.
    this.setArrivalTime(null);
    this.setReferenceTime(null);
    this.setLoad(null);
    this.setFeature(null);
    this.setVehicleType(null);
    this.setScheduled(false);
    this.setVisit(1);
    this.setLocation(null);
  }

  public int getArrivalTimeInMinutes()
  {
    // For example, arrival 10:05:50 and reference 10:03:00 differ by 170,000 ms, which truncates
    // to 2 minutes.
    return getTimeDifferenceInMinutes(getArrivalTime(), getReferenceTime());
  }

  public int getArrivalTimeInSeconds()
  {
    return getTimeDifferenceInSeconds(getArrivalTime(), getReferenceTime());
  }

  public String getArrivalTimeInMinutesAsString(boolean arrivingStr)
  {
    // Returns "" when there is no bus; otherwise the minute count as text, with 0 rendered as
    // "Arr" or "Dep".
    return getArrivalTime() != null ? getTimeDifferenceInMinutesAsString(getArrivalTimeInMinutes(), arrivingStr) : "";
  }

  public String getArrivalTimeInMinutesAsDetailedString(Context context)
  {
    if(getArrivalTime() != null)
    {
      int minutes = getArrivalTimeInMinutes();

      // Zero minutes uses the "arriving" message. Any other value is formatted into the minute
      // template, for example 7 gives that template filled with 7.
      return minutes == 0 ? context.getString(R.string.msg_arriving) :
        String.format(context.getString(R.string.msg_n_min), minutes);
    }
    else
      return "";
  }

  public static int getTimeDifferenceInMinutes(Date t1,
                                               Date t2)
  {
    // A null t1 gives 0. Otherwise t2 must be non-null, and a t1 earlier than t2 is clamped to 0
    // instead of going negative.
    return t1 != null ?
      Math.max((int)(TimeUnit.MILLISECONDS.toMinutes(t1.getTime() - t2.getTime())), 0) :
        0;
  }

  public static int getTimeDifferenceInSeconds(Date t1,
                                               Date t2)
  {
    return t1 != null ?
      Math.max((int)(TimeUnit.MILLISECONDS.toSeconds(t1.getTime() - t2.getTime())), 0) :
        0;
  }

  public static String getTimeDifferenceInMinutesAsString(int timeDiff,
                                                          boolean arrivingStr)
  {
    // For example, (0, true) gives "Arr", (0, false) gives "Dep", and (4, either) gives "4".
    return timeDiff == 0 ? (arrivingStr ? "Arr" : "Dep") : String.valueOf(timeDiff);
  }

  /*
   * Multi-part message describing the attributes of the bus.
   */
  public String getDescription(Context context)
  {
    // The template takes five arguments in this order: queue position, wheelchair text, vehicle
    // type, load and arrival text.
    String template = context.getString(R.string.hint_bus_arrival_info);

    String orderStr;
    String featureStr;
    String vehicleTypeStr = "";
    String loadStr = "";
    String arrivalStr;

    switch(getOrder())
    {
      case ORDER_NEXT_BUS:
        orderStr = context.getString(R.string.hint_part_next_bus);
        break;

      case ORDER_SUBSEQUENT_BUS:
        orderStr = context.getString(R.string.hint_part_second_next_bus);
        break;

      case ORDER_THIRD_BUS:
        orderStr = context.getString(R.string.hint_part_third_next_bus);
        break;

      default:
        orderStr = "";
    }

    int minutes = getArrivalTimeInMinutes();

    // A minute count of 0, including a missing or past arrival, uses the plain "arriving" part
    // instead of the minute template.
    arrivalStr = minutes > 0 ? String.format(context.getString(R.string.hint_part_arriving_in_n_min), minutes) :
      context.getString(R.string.hint_part_arriving);

    switch(getLoad() != null ? getLoad() : "")
    {
      case LOAD_SEATS_AVAILABLE:
        loadStr = context.getString(R.string.hint_part_available_seats);
        break;

      case LOAD_STANDING_AVAILABLE:
        loadStr = context.getString(R.string.hint_part_limited_seats);
        break;

      case LOAD_LIMITED_STANDING:
        loadStr = context.getString(R.string.hint_part_limited_standings);
    }

    // Any feature other than the wheelchair code, including null, yields the
    // not-wheelchair-friendly text.
    featureStr = FEATURE_WAB.equals(getFeature()) ?
      context.getString(R.string.hint_part_wheelchair_friendly) :
        context.getString(R.string.hint_part_not_wheelchair_friendly);

    // Unknown or null vehicle types leave vehicleTypeStr empty, so that slot of the template
    // prints nothing.
    switch(getVehicleType() != null ? getVehicleType() : "")
    {
      case VEHICLE_TYPE_SINGLE_DECK:
        vehicleTypeStr = context.getString(R.string.hint_part_single_decker);
        break;

      case VEHICLE_TYPE_DOUBLE_DECK:
        vehicleTypeStr = context.getString(R.string.hint_part_double_decker);
        break;

      case VEHICLE_TYPE_BENDY:
        vehicleTypeStr = context.getString(R.string.hint_part_articulated_bus);
    }

    return String.format(template, orderStr, featureStr, vehicleTypeStr, loadStr, arrivalStr);
  }
}
