/*
 * Holds the app's settings and route data in static fields, so every caller shares one copy and
 * nothing is constructed. Sections arrive either as an id-to-name map or as a list, and each of
 * the two setters rebuilds the other form. refreshAccessableSectionList derives the section list
 * and the two highway indexes for the current travel direction from sectionList, the direction
 * flag and the raw highway indexes. setSectionList, setHighwayIn and setHighwayOut call it, but
 * setIsRouteFowardOrder and setSectionMap do not, so after those two the derived values stay as
 * they were until the next refresh. The remaining fields are plain values, such as print texts and
 * page size, stored and returned as given.
 */
package com.zenbetro.slbgconductor;

import com.zenbetro.datamodels.PriceDataModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Configuration {
    private static String applicationPassword = "";
    /**
     * Compared with paired device names by BluetoothConnection.tryToConnectDefaultDevice, and
     * overwritten whenever a device is chosen there or through setDevice.
     */
    private static String defaultPrinterName = "DPP-250";
    private static boolean mainPanelButtonVibrationEnabled = true;
    public static BasePanel basePanel;
    private static HashMap<Integer, String> sectionMap = new HashMap<>();
    private static ArrayList<PriceDataModel> sectionPriceList = new ArrayList<>();
    private static ArrayList<Sections.Section> sectionList = new ArrayList<>();
    private static HashMap<Integer, Integer> sectionPriceMap = new HashMap<>();
    private static ServiceType.ServiceCategory serviceCategory = ServiceType.ServiceCategory.NORMAL;
    private static String routeNumber = "03";
    private static int highwayTicketPrice = 0;

    /**
     * The raw pair are positions in sectionList chosen for the highway entry and exit; the
     * arranged pair hold the same positions after refreshAccessableSectionList maps them to the
     * current direction.
     */
    private static int highwayInArrayIndex = 0, highwayOutArrayIndex = 0,
            arrangedHighwayInArrayIndex = 0, arrangedHighwayOutArrayIndex = 0;

    /**
     * Chooses which order refreshAccessableSectionList builds; changing it alone rebuilds nothing.
     */
    private static boolean isRouteFowardOrder = true;

    private static String printTitle = "";
    private static String printSubTitle = "";
    private static String printBottomLine1 = "";
    private static String printBottomLine2 = "";
    /**
     * Number of newlines BluetoothConnection.printBottomFreeLines sends; defaults to 2.
     */
    private static int blankLineBottom = 2;
    private static boolean printSectionInCapital = false;
    private static ProcessOnMainPanel.PageSize pageSize = ProcessOnMainPanel.PageSize.SHORT;

    private static String routeFrom = "";
    private static String routeTo = "";
    private static String highwayIn = "";
    private static String highwayOut = "";

    /**
     * Cleared and refilled in place by refreshAccessableSectionList, so a reference obtained from
     * getAccessableSectionList sees each rebuild.
     */
    private static ArrayList<Sections.Section> accessableSectionList = new ArrayList<>();

    public static ArrayList<Sections.Section> getAccessableSectionList() {
        return accessableSectionList;
    }

    /**
     * Formats the current time in the default locale and time zone as year-month-day
     * hour:minute:second on a 24-hour clock, with a new formatter built on each call.
     */
    public static String getNowDateTimeDBFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date currentTime = new Date();
        return sdf.format(currentTime);
    }

    public static boolean isMainPanelButtonVibrationEnabled() {
        return mainPanelButtonVibrationEnabled;
    }

    public static void setMainPanelButtonVibrationEnabled(boolean mainPanelButtonVibrationEnabled) {
        Configuration.mainPanelButtonVibrationEnabled = mainPanelButtonVibrationEnabled;
    }

    /**
     * Returns the stored map itself; changing it through this reference does not rebuild
     * sectionList.
     */
    public static HashMap<Integer, String> getSectionMap() {
        return sectionMap;
    }

    /**
     * The given map is kept as is, and sectionList is rebuilt from it in HashMap iteration order,
     * which need not follow the ids. accessableSectionList keeps its contents until the next
     * refresh.
     */
    public static void setSectionMap(HashMap<Integer, String> sectionMap) {
        Configuration.sectionMap = sectionMap;
        ArrayList<Sections.Section> sections = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : sectionMap.entrySet()) {
            sections.add(new Sections.Section(entry.getKey(), entry.getValue()));
        }
        sectionList = sections;
    }

    public static HashMap<Integer, Integer> getSectionPriceMap() {
        return sectionPriceMap;
    }

    public static void setSectionPriceMap(HashMap<Integer, Integer> sectionPriceMap) {
        Configuration.sectionPriceMap = sectionPriceMap;
    }

    public static ArrayList<Sections.Section> getSectionList() {
        return sectionList;
    }

    /**
     * sectionList is assigned first because refreshAccessableSectionList reads it. When two
     * sections share an id, the later one's name is the one kept in sectionMap.
     */
    public static void setSectionList(ArrayList<Sections.Section> sectionList) {
        Configuration.sectionList = sectionList;
        refreshAccessableSectionList();
        HashMap<Integer, String> sectionMap = new HashMap<>();
        for (Sections.Section section : sectionList) {
            sectionMap.put(section.id, section.name);
        }
        Configuration.sectionMap = sectionMap;
    }

    public static ServiceType.ServiceCategory getServiceCategory() {
        return serviceCategory;
    }

    public static void setServiceCategory(ServiceType.ServiceCategory serviceCategory) {
        Configuration.serviceCategory = serviceCategory;
    }

    public static String getRouteNumber() {
        return routeNumber;
    }

    public static void setRouteNumber(String routeNumber) {
        Configuration.routeNumber = routeNumber;
    }

    public static boolean isRouteFowardOrder() {
        return isRouteFowardOrder;
    }

    public static void setIsRouteFowardOrder(boolean isRouteFowardOrder) {
        Configuration.isRouteFowardOrder = isRouteFowardOrder;
    }

    public static ArrayList<PriceDataModel> getSectionPriceList() {
        return sectionPriceList;
    }

    public static void setSectionPriceList(ArrayList<PriceDataModel> sectionPriceList) {
        Configuration.sectionPriceList = sectionPriceList;
    }

    public static String getApplicationPassword() {
        return applicationPassword;
    }

    public static void setApplicationPassword(String applicationPassword) {
        Configuration.applicationPassword = applicationPassword;
    }

    /**
     * Stores the name of the section with this id. With no match, routeFrom keeps its old value;
     * with duplicate ids, the last match wins.
     */
    public static void setRouteFrom(int routeFrom) {
        for (Sections.Section section : sectionList
                ) {
            if (section.id == routeFrom) {
                Configuration.routeFrom = section.name;
            }
        }
    }

    /**
     * Same lookup and rules as setRouteFrom, applied to routeTo.
     */
    public static void setRouteTo(int routeTo) {
        for (Sections.Section section : sectionList
                ) {
            if (section.id == routeTo) {
                Configuration.routeTo = section.name;
            }
        }
    }

    public static int getHighwayInArrayIndex() {
        return highwayInArrayIndex;
    }

    /**
     * The index is stored even when it is out of range, but the name changes only for an index
     * below sectionList's size; with 4 sections, index 4 keeps the previous name. A negative index
     * passes the check, and get then throws IndexOutOfBoundsException.
     */
    public static void setHighwayIn(int highwayIn) {
        Configuration.highwayInArrayIndex = highwayIn;
        if (getSectionList().size() > highwayIn) {
            Configuration.highwayIn = getSectionList().get(highwayIn).name;
        }
        refreshAccessableSectionList();
    }

    public static int getHighwayOutArrayIndex() {
        return highwayOutArrayIndex;
    }

    /**
     * Same rules as setHighwayIn, applied to the exit.
     */
    public static void setHighwayOut(int highwayOutIndex) {
        Configuration.highwayOutArrayIndex = highwayOutIndex;
        if (getSectionList().size() > highwayOutIndex) {
            Configuration.highwayOut = Configuration.getSectionList().get(highwayOutIndex).name;
        }
        refreshAccessableSectionList();
    }

    public static String getDefaultPrinterName() {
        return defaultPrinterName;
    }

    public static void setDefaultPrinterName(String defaultPrinterName) {
        Configuration.defaultPrinterName = defaultPrinterName;
    }

    public static String getPrintTitle() {
        return printTitle;
    }

    public static void setPrintTitle(String printTitle) {
        Configuration.printTitle = printTitle;
    }

    public static String getPrintSubTitle() {
        return printSubTitle;
    }

    public static void setPrintSubTitle(String printSubTitle) {
        Configuration.printSubTitle = printSubTitle;
    }

    public static String getPrintBottomLine1() {
        return printBottomLine1;
    }

    public static void setPrintBottomLine1(String printBottomLine1) {
        Configuration.printBottomLine1 = printBottomLine1;
    }

    public static String getPrintBottomLine2() {
        return printBottomLine2;
    }

    public static void setPrintBottomLine2(String printBottomLine2) {
        Configuration.printBottomLine2 = printBottomLine2;
    }

    public static String getRouteFrom() {
        return routeFrom;
    }

    public static String getRouteTo() {
        return routeTo;
    }

    public static String getHighwayIn() {
        return highwayIn;
    }

    public static String getHighwayOut() {
        return highwayOut;
    }

    public static ProcessOnMainPanel.PageSize getPageSize() {
        return pageSize;
    }

    public static void setPageSize(ProcessOnMainPanel.PageSize pageSize) {
        Configuration.pageSize = pageSize;
    }

    /**
     * In forward order each section is copied with its own id and the highway indexes carry over
     * unchanged.
     */
    public static void refreshAccessableSectionList() {
        if (isRouteFowardOrder()) {
            accessableSectionList.clear();
            for (Sections.Section s : sectionList) {
                accessableSectionList.add(new Sections.Section(s.id, s.name));
            }
            arrangedHighwayInArrayIndex = highwayInArrayIndex;
            arrangedHighwayOutArrayIndex = highwayOutArrayIndex;
        } else {
            // Reverse direction: sections in reverse order, renumbered from 1,
            // and the highway in/out indexes swapped and mirrored
            accessableSectionList.clear();
            // Original ids are dropped: sections with ids 10, 20, 30 named A, B, C become (1, C),
            // (2, B), (3, A).
            int newId = 1;
            for (int i = 0; i < sectionList.size(); i++) {
                accessableSectionList.add(new Sections.Section(newId, sectionList.get(sectionList.size() - 1 - i).name));
                newId++;
            }

            // With 5 sections, entry index 1 and exit index 3, the arranged entry is 5-3-1 = 1 and
            // the arranged exit is 5-1-1 = 3. An index at or past the size gives a negative result
            // and leaves the old arranged value in place.
            if (sectionList.size() - highwayOutArrayIndex - 1 >= 0) {
                arrangedHighwayInArrayIndex = sectionList.size() - highwayOutArrayIndex - 1;
            }

            if (sectionList.size() - highwayInArrayIndex - 1 >= 0) {
                arrangedHighwayOutArrayIndex = sectionList.size() - highwayInArrayIndex - 1;
            }
        }
    }

    public static int getHighwayTicketPrice() {
        return highwayTicketPrice;
    }

    public static void setHighwayTicketPrice(int highwayTicketPrice) {
        Configuration.highwayTicketPrice = highwayTicketPrice;
    }

    public static int getArrangedHighwayInArrayIndex() {
        return arrangedHighwayInArrayIndex;
    }

    /**
     * Both arranged setters overwrite the derived values only until the next
     * refreshAccessableSectionList replaces them.
     */
    public static void setArrangedHighwayInArrayIndex(int arrangedHighwayInArrayIndex) {
        Configuration.arrangedHighwayInArrayIndex = arrangedHighwayInArrayIndex;
    }

    public static int getArrangedHighwayOutArrayIndex() {
        return arrangedHighwayOutArrayIndex;
    }

    public static void setArrangedHighwayOutArrayIndex(int arrangedHighwayOutArrayIndex) {
        Configuration.arrangedHighwayOutArrayIndex = arrangedHighwayOutArrayIndex;
    }

    public static int getBlankLineBottom() {
        return blankLineBottom;
    }

    public static void setBlankLineBottom(int blankLineBottom) {
        Configuration.blankLineBottom = blankLineBottom;
    }

    public static boolean isPrintSectionInCapital() {
        return printSectionInCapital;
    }

    public static void setPrintSectionInCapital(boolean printSectionInCapital) {
        Configuration.printSectionInCapital = printSectionInCapital;
    }
}
