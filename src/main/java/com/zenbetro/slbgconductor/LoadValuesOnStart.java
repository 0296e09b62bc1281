/*
 * Restores the saved settings and price data from DatabaseConnection into the static Configuration
 * at start, and writes the settings back as string key/value pairs on exit. loadOnStart fills the
 * sections first, then the settings through loadAppData, then the price list and an id-to-price
 * map for the restored service category. Settings travel as a HashMap<String,String>. loadAppData
 * parses each stored string into a typed Configuration setter, and appDataForMap turns the
 * Configuration getters back into strings under the same keys.
 */
package com.zenbetro.slbgconductor;

import android.content.Context;

import com.zenbetro.datamodels.PriceDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps no settings of its own: every value goes through Configuration's static setters and
 * getters. Each key constant below is used on both the load side and the save side. If a key is
 * renamed, a value saved under the old name is skipped on the next load, and Configuration keeps
 * its current value.
 */
public class LoadValuesOnStart
{
    // ====================================================================================
    // -- Values App_data table keys  ===============================
    // ====================================================================================
    private static final String APPDATA_KEY_MAIN_PASSWORD               = "app_password";
    private static final String APPDATA_KEY_MAIN_SERVICE_TYPE           = "app_service_type";
    private static final String APPDATA_KEY_MAIN_IS_ROURE_FOWARD_ORDER  = "app_is_Route_foward_order";
    private static final String APPDATA_KEY_MAIN_PANEL_BUTTON_VIBRATION = "app_main_panel_button_vibration";
    private static final String APPDATA_KEY_PRINT_SECTION_IN_UPPERCASE  ="app_printer_section_in_uppercase";
    private static final String APPDATA_KEY_ROUTE_NUMBER                = "app_route_no";
    private static final String APPDATA_KEY_ROUTE_HIGHWAY_IN_ID         = "app_highway_in_id";
    private static final String APPDATA_KEY_ROUTE_HIGHWAY_OUT_ID        = "app_highway_out_id";
    private static final String APPDATA_KEY_ROUTE_HIGHWAY_TICKET_PRICE  = "app_highway_ticket_price";
    private static final String APPDATA_KEY_PRINT_DEFAULT_PRINTER_NAME  = "app_default_printer_uuid";
    private static final String APPDATA_KEY_PRINT_TITLE                 = "app_printer_title";
    private static final String APPDATA_KEY_PRINT_SUBTITLE              = "app_printer_subtitle";
    private static final String APPDATA_KEY_PRINT_BOTTOM_LINE_1         = "app_printer_bottom_line1";
    private static final String APPDATA_KEY_PRINT_BOTTOM_LINE_2         = "app_printer_bottom_line2";
    private static final String APPDATA_KEY_PRINT_BOTTOM_FREE_LINES     = "app_printer_bottom_free_lines";


    /**
     * Created in the constructor and used by loadOnStart, saveValuesOnExit and loadAppData;
     * loadOnStart checks it for null, but the other two call it directly.
     */
    DatabaseConnection db;

    /**
     * Opens the DatabaseConnection from the given context; nothing is read until loadOnStart is
     * called.
     */
    public LoadValuesOnStart(Context loginActivity)
    {
        db = new DatabaseConnection(loginActivity);
    }

    public void loadOnStart()
    {
        if(db != null)
        {
            // Sections are loaded first, then the stored settings (the highway ids read the
            // sections), then the full price list. The per-category map below is built from the
            // same price list, for the stored service category.
            Configuration.setSectionList(db.getAllSectionsData());
            loadAppData();
            // The restored route direction applies only once the travel-order list is rebuilt.
            Configuration.refreshAccessableSectionList();

            // Maps each price row id to the one price that applies to the current service
            // category; a later row with the same id overwrites an earlier one.
            HashMap<Integer,Integer> map = new HashMap<>();
            ArrayList<PriceDataModel> priceLst = db.getAllPriceData();
            // The full list with all three price columns is kept as well, so PriceList can show
            // and edit every category's prices.
            Configuration.setSectionPriceList(priceLst);
            for(PriceDataModel p:priceLst)
            {
                // This reads the service category that loadAppData restored above.
                switch (Configuration.getServiceCategory()) {
                    case NORMAL:
                        map.put(p.getId(), p.getNormalPrice());
                        break;
                    case SEMI_LUXURY:
                        map.put(p.getId(), p.getSemiLuxuryPrice());
                        break;
                    case AC:
                        map.put(p.getId(), p.getAcPrice());
                        break;
                    // HIGHWAY and OTHER have no column of their own and take the AC price, as the
                    // default branch in PriceList.saveChangedData does. A category without a case
                    // here adds no entry for the row.
                    case HIGHWAY:
                        map.put(p.getId(), p.getAcPrice());
                        break;
                    case OTHER:
                        map.put(p.getId(), p.getAcPrice());
                        break;
                }
            }
            Configuration.setSectionPriceMap(map);
        }
    }


    /**
     * Snapshots the current Configuration into key/value strings and hands them to
     * insertNewAppData in one call.
     */
    public void saveValuesOnExit()
    {
        HashMap<String,String> map = appDataForMap();
        db.insertNewAppData(map);
    }



    /**
     * Reads every stored pair and sends each known key to its Configuration setter; keys are
     * matched exactly and case-sensitively, and an unknown key is skipped. The pairs come from a
     * HashMap, so their order is not fixed, which does not matter here because each key sets a
     * separate value.
     */
    private void loadAppData()
    {
        HashMap<String,String> keyVal = db.getAllAppData();

        for(Map.Entry<String,String> entry : keyVal.entrySet())
        {
            if(entry.getKey().equals(APPDATA_KEY_MAIN_PASSWORD))
            {
                Configuration.setApplicationPassword(entry.getValue());
            }

            else if(entry.getKey().equals(APPDATA_KEY_MAIN_SERVICE_TYPE))
            {
                ServiceType.ServiceCategory c = ServiceType.ServiceCategory.getCategory(entry.getValue());
                Configuration.setServiceCategory(c);
            }

            else if(entry.getKey().equals(APPDATA_KEY_MAIN_IS_ROURE_FOWARD_ORDER))
            {
                // Only the exact string "true" turns the flag on; "false", "TRUE", "1" or any
                // other text turns it off, which matches the "true"/"false" strings appDataForMap
                // writes.
                if(entry.getValue().equals("true"))
                    Configuration.setIsRouteFowardOrder(true);
                else
                    Configuration.setIsRouteFowardOrder(false);
            }

            else if(entry.getKey().equals(APPDATA_KEY_MAIN_PANEL_BUTTON_VIBRATION))
            {
                if(entry.getValue().equals("true"))
                    Configuration.setMainPanelButtonVibrationEnabled(true);
                else
                    Configuration.setMainPanelButtonVibrationEnabled(false);
            }

            else if(entry.getKey().equals(APPDATA_KEY_ROUTE_NUMBER))
            {
                Configuration.setRouteNumber(entry.getValue());
            }

            else if(entry.getKey().equals(APPDATA_KEY_ROUTE_HIGHWAY_IN_ID))
            {
                // A value that is not an integer, such as "" or "12a", throws
                // NumberFormatException, which is swallowed, so setHighwayIn is not called and
                // Configuration keeps its earlier value. The other numeric keys below behave the
                // same way.
                try{
                    Configuration.setHighwayIn(Integer.parseInt(entry.getValue()));
                }catch(NumberFormatException e){}
            }

            else if(entry.getKey().equals(APPDATA_KEY_ROUTE_HIGHWAY_OUT_ID))
            {
                try{
                    Configuration.setHighwayOut(Integer.parseInt(entry.getValue()));
                }catch(NumberFormatException e){}
            }

            else if(entry.getKey().equals(APPDATA_KEY_ROUTE_HIGHWAY_TICKET_PRICE))
            {
                try{
                    Configuration.setHighwayTicketPrice(Integer.parseInt(entry.getValue()));
                }catch(NumberFormatException e){}
            }

            else if(entry.getKey().equals(APPDATA_KEY_PRINT_DEFAULT_PRINTER_NAME))
            {
                Configuration.setDefaultPrinterName(entry.getValue());
            }

            else if(entry.getKey().equals(APPDATA_KEY_PRINT_TITLE))
            {
                Configuration.setPrintTitle(entry.getValue());
            }
            else if(entry.getKey().equals(APPDATA_KEY_PRINT_SUBTITLE))
            {
                Configuration.setPrintSubTitle(entry.getValue());
            }
            else if(entry.getKey().equals(APPDATA_KEY_PRINT_BOTTOM_LINE_1))
            {
                Configuration.setPrintBottomLine1(entry.getValue());
            }
            else if(entry.getKey().equals(APPDATA_KEY_PRINT_BOTTOM_LINE_2))
            {
                Configuration.setPrintBottomLine2(entry.getValue());
            }
            else if(entry.getKey().equals(APPDATA_KEY_PRINT_BOTTOM_FREE_LINES))
            {
                try{
                    Configuration.setBlankLineBottom(Integer.parseInt(entry.getValue()));
                }catch(NumberFormatException e){}
            }
            else if(entry.getKey().equals(APPDATA_KEY_PRINT_SECTION_IN_UPPERCASE))
            {
                if(entry.getValue().equals("true"))
                    Configuration.setPrintSectionInCapital(true);
                else
                    Configuration.setPrintSectionInCapital(false);
            }
        }
    }

    /**
     * Builds a fresh map from Configuration on each call, one string per key, and writes every key
     * that loadAppData reads. It is static and touches no database, so it needs no instance.
     */
    public static HashMap<String,String> appDataForMap()
    {
        HashMap<String,String> map = new HashMap<>();
        map.put(APPDATA_KEY_MAIN_PASSWORD, Configuration.getApplicationPassword());
        // The category is stored as the string getCategoryString gives, and it is read back with
        // getCategory on load.
        map.put(APPDATA_KEY_MAIN_SERVICE_TYPE, ServiceType.ServiceCategory.getCategoryString(Configuration.getServiceCategory()));

        if(Configuration.isRouteFowardOrder())
            map.put(APPDATA_KEY_MAIN_IS_ROURE_FOWARD_ORDER, "true");
        else
            map.put(APPDATA_KEY_MAIN_IS_ROURE_FOWARD_ORDER, "false");

        if(Configuration.isMainPanelButtonVibrationEnabled())
            map.put(APPDATA_KEY_MAIN_PANEL_BUTTON_VIBRATION, "true");
        else
            map.put(APPDATA_KEY_MAIN_PANEL_BUTTON_VIBRATION, "false");

        if(Configuration.isPrintSectionInCapital())
            map.put(APPDATA_KEY_PRINT_SECTION_IN_UPPERCASE, "true");
        else
            map.put(APPDATA_KEY_PRINT_SECTION_IN_UPPERCASE, "false");

        map.put(APPDATA_KEY_ROUTE_NUMBER, Configuration.getRouteNumber());
        // The highway entries are written from the array-index getters and read back on load
        // through setHighwayIn and setHighwayOut.
        map.put(APPDATA_KEY_ROUTE_HIGHWAY_IN_ID, Integer.toString(Configuration.getHighwayInArrayIndex()));
        map.put(APPDATA_KEY_ROUTE_HIGHWAY_OUT_ID, Integer.toString(Configuration.getHighwayOutArrayIndex()));
        map.put(APPDATA_KEY_ROUTE_HIGHWAY_TICKET_PRICE, Integer.toString(Configuration.getHighwayTicketPrice()));

        map.put(APPDATA_KEY_PRINT_DEFAULT_PRINTER_NAME, Configuration.getDefaultPrinterName());
        map.put(APPDATA_KEY_PRINT_TITLE,Configuration.getPrintTitle());
        map.put(APPDATA_KEY_PRINT_SUBTITLE,Configuration.getPrintSubTitle());
        map.put(APPDATA_KEY_PRINT_BOTTOM_LINE_1,Configuration.getPrintBottomLine1());
        map.put(APPDATA_KEY_PRINT_BOTTOM_LINE_2,Configuration.getPrintBottomLine2());
        // Integers are saved in decimal with Integer.toString, the form Integer.parseInt reads
        // back; for example, 3 blank lines are stored as "3".
        map.put(APPDATA_KEY_PRINT_BOTTOM_FREE_LINES,Integer.toString(Configuration.getBlankLineBottom()));

        return map;
    }
}
