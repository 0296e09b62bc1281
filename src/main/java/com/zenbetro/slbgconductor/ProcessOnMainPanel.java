/*
 * Keeps the conductor's current boarding and alighting sections, works out fares from them, and
 * prints and stores tickets. A single lazily created instance holds the selected indexes into
 * Configuration's accessible section list. The IN and OUT lists built for display record which
 * list index each row stands for, so a picked row can be turned back into a selection.
 * getChargePerOnePerson turns a section span into a fare and performCalculationRealCharge turns a
 * fare back into a span. submitTicket prints through printTicket, which streams ESC/POS commands
 * and text to the shared BluetoothConnection, and then saves the ticket through
 * DatabaseConnection.
 */
package com.zenbetro.slbgconductor;

import com.zenbetro.datamodels.PriceDataModel;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ProcessOnMainPanel {

    public enum PageSize {SHORT,LONG}
    public enum TicketType {PASSANGER,LAGUAGE}

    /**
     * hh with a gives a 12-hour clock with an AM/PM marker. Tickets are stored with
     * Configuration.getNowDateTimeDBFormat instead, the 24-hour form IssuedTickets searches by.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

    // ESC/POS printer command sequences
    byte[] fontNormal = {0x1B, 0x21, 0x00};
    /**
     * In ESC ! n, the bits of n pick the print mode, and the mode stays in force until the next
     * ESC ! command. Each block of text below is therefore preceded by the font it needs.
     */
    byte[] fontSmall = {0x1B, 0x21, 0x01};
    byte[] fontNormalSize = new byte[]{0x1B, 0x21, 0x00};  // 0- normal size text
    byte[] fontBold = new byte[] { 0x1B, 0x21, 0x08};  // 1- only bold text
    /**
     * Bit 0x20 of ESC ! selects double-width text, which is used only for the fare total.
     */
    byte[] fontBoldMedium = new byte[] { 0x1B, 0x21, 0x20};
    /**
     * ESC a 1 centres the lines that follow. It is sent once at the start of each ticket and
     * nothing below changes it.
     */
    byte[] centerAlignment = new byte[] {0x1B, 0x61, 0x01};

    /**
     * Created on the first getInstance call and shared from then on, so the section selection
     * survives across screens.
     */
    private static ProcessOnMainPanel INSTANCE;

    /**
     * Both indexes point into Configuration.getAccessableSectionList(). changeRouteOrder resets
     * them to 0 when that list is rebuilt.
     */
    private int lastSelectedINArrayIndex = 0;
    private int lastSelectedOUTArrayIndex = 0;

    /**
     * For each row of the last list built for display, these hold the section-list index that row
     * shows. The setLastSelected methods read them.
     */
    private ArrayList<Integer> indexesOfArrangedINList = new ArrayList<>();
    private ArrayList<Integer> indexesOfArrangedOUTList = new ArrayList<>();

    /**
     * Built when the singleton is first created, so Configuration.basePanel must already be set by
     * then.
     */
    DatabaseConnection db = new DatabaseConnection(Configuration.basePanel);

    /**
     * Formatted again each time a ticket prints, so each ticket shows the time it was printed.
     */
    String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());

    private ProcessOnMainPanel()
    {

    }

    public static ProcessOnMainPanel getInstance()
    {
        if(INSTANCE ==null)
            INSTANCE = new ProcessOnMainPanel();
        return INSTANCE;
    }

    /**
     * Prints first and stores second, so both getNextTicketID calls return the same number: the
     * insert has not happened yet. Any exception is swallowed and gives false. This includes a
     * failed print (nothing is stored), a failed insert after a ticket has printed, and a
     * selection index outside the list, where the null section's name throws.
     */
    public boolean submitTicket(int qtyF,int qtyH, int total, int cashPaid, int balance, boolean isWithoutBalance)
    {
        boolean submitted =false;
        try {

            printTicket(TicketType.PASSANGER,getNextTicketID(),getLastSelectedSectionIN().name,getLastSelectedSectionOUT().name,qtyF,qtyH,total,cashPaid,balance,isWithoutBalance);

            if(db!=null)
            {
                db.insertTicketData(new BasePanel.Ticket(getNextTicketID(),Configuration.getNowDateTimeDBFormat()
                        ,getLastSelectedSectionIN().name,getLastSelectedSectionOUT().name,
                        qtyF,qtyH, total,cashPaid));
            }

            submitted = true;
        }catch (Exception e){}


        return submitted;
    }

    /**
     * Builds a window of up to ten sections around the current boarding index, from four before it
     * to five after it, labelled with 1-based positions. Example: index 2 with 20 sections runs i
     * from -2 to 7. Rows -2 and -1 throw and are skipped, which leaves indexes 0 to 7 labelled "…
     * - 1" to "… - 8".
     */
    public ArrayList<String> getArrangedSectionListIN()
    {
        ArrayList<String> arrangedINList = new ArrayList<>();
        // The mapping list is rebuilt together with the labels, so the row positions passed to
        // setLastSelectedINArrayIndex refer to the list returned most recently.
        indexesOfArrangedINList.clear();

        for(int i=lastSelectedINArrayIndex-4; i< Math.min(lastSelectedINArrayIndex +6, Configuration.getAccessableSectionList().size());i++)
        {
            try {

                arrangedINList.add(Configuration.getAccessableSectionList().get(i).name+" - "+(i+1));
                indexesOfArrangedINList.add(i);
            }catch (IndexOutOfBoundsException e){}
        }

        return arrangedINList;
    }

    /**
     * Lists every section after the current boarding index up to the end, since the alighting
     * point can only come later on the route.
     */
    public ArrayList<String> getArrangedSectionListOUT()
    {
        ArrayList<String> arrangedOUTList = new ArrayList<>();
        indexesOfArrangedOUTList.clear();

        for(int i=lastSelectedINArrayIndex+1; i< Configuration.getAccessableSectionList().size();i++)
        {
            try {

                arrangedOUTList.add(Configuration.getAccessableSectionList().get(i).name+" - "+(i+1));
                indexesOfArrangedOUTList.add(i);
            }catch (IndexOutOfBoundsException e){}
        }

        return arrangedOUTList;
    }

    /**
     * index is a row position in the last list built by getArrangedSectionListIN. A position
     * outside that list leaves the selection unchanged.
     */
    public void setLastSelectedINArrayIndex(int index)
    {
        try{
            lastSelectedINArrayIndex = indexesOfArrangedINList.get(index);
        }catch (IndexOutOfBoundsException e){}

    }

    public void setLastSelectedOUTArrayIndex(int index)
    {
        try{
            lastSelectedOUTArrayIndex = indexesOfArrangedOUTList.get(index);
        }catch (IndexOutOfBoundsException e){}

    }

    /**
     * The fare comes from the number of sections between the two selections, used as a 0-based
     * index into the section price list. On a highway service whose highway stretch lies inside
     * the journey, the highway price is added first. If the journey is exactly that stretch, only
     * the highway price is charged. Example: IN 2, OUT 7, highway 3 to 5 gives 5 sections, reduced
     * to 4, so the fare is the highway price plus entry 3's AC price. A section count of zero or
     * less returns 0.
     */
    public int getChargePerOnePerson()
    {
        int charge = 0;
        int noOfSections = lastSelectedOUTArrayIndex - lastSelectedINArrayIndex;

        if(Configuration.getServiceCategory() == ServiceType.ServiceCategory.HIGHWAY &&
                Configuration.getArrangedHighwayInArrayIndex()>= lastSelectedINArrayIndex &&
                Configuration.getArrangedHighwayOutArrayIndex() <= lastSelectedOUTArrayIndex)
        {
            charge = Configuration.getHighwayTicketPrice();

            if(!(Configuration.getArrangedHighwayInArrayIndex() == lastSelectedINArrayIndex &&
                    Configuration.getArrangedHighwayOutArrayIndex() == lastSelectedOUTArrayIndex))
            {
                // the highway stretch counts as one section
                noOfSections--;
            }else return charge;
        }

        if (noOfSections > 0) {
            switch (Configuration.getServiceCategory())
            {
                case NORMAL: charge+=Configuration.getSectionPriceList().get(noOfSections-1).getNormalPrice();
                    break;

                case SEMI_LUXURY: charge+=Configuration.getSectionPriceList().get(noOfSections-1).getSemiLuxuryPrice();
                    break;

                case AC:charge+=Configuration.getSectionPriceList().get(noOfSections-1).getAcPrice();
                    break;

                // Highway services are charged the AC section price for the part of the journey
                // off the highway.
                case HIGHWAY: charge+=Configuration.getSectionPriceList().get(noOfSections-1).getAcPrice();
                    break;

                default: return 0;
            }
        } else return 0;

        return charge;
    }


    /**
     * Works backwards from a fare: it finds a price-map entry whose value equals the fare and sets
     * the alighting index to the boarding index plus that entry's key. Example: IN 2 with an entry
     * of key 3 and value 40 gives OUT 5 for a fare of 40. On a highway service the highway price
     * is taken off first and one more section is added, so a fare of 140 with a highway price of
     * 100 gives OUT 6. The first match decides. If it lands past the route's end, the result is
     * false and no other entry is tried.
     */
    public boolean performCalculationRealCharge(int approximateCharge)
    {
        for (Map.Entry<Integer,Integer> map: Configuration.getSectionPriceMap().entrySet()) {


            if(Configuration.getServiceCategory() == ServiceType.ServiceCategory.HIGHWAY &&
                    approximateCharge-Configuration.getHighwayTicketPrice() == map.getValue())
            {

                int tempIndex =lastSelectedINArrayIndex+map.getKey()+1;

                if(tempIndex<Configuration.getSectionList().size())
                {
                    lastSelectedOUTArrayIndex = tempIndex;

                    return true;

                }else return false;

            }
            else if(approximateCharge==map.getValue())
            {

                int tempIndex =lastSelectedINArrayIndex+map.getKey();

                if(tempIndex<Configuration.getSectionList().size())
                {
                    lastSelectedOUTArrayIndex = tempIndex;

                    return true;

                }else return false;
            }
        }

        return false;
    }

    /**
     * Returns null when the index is outside the current accessible list. Callers that read .name
     * then throw NullPointerException.
     */
    public Sections.Section getLastSelectedSectionIN()
    {
        Sections.Section selectedSection = null;

        try {
            selectedSection = Configuration.getAccessableSectionList().get(lastSelectedINArrayIndex);
        }catch (IndexOutOfBoundsException e){}

        return selectedSection;
    }

    public Sections.Section getLastSelectedSectionOUT()
    {
        Sections.Section selectedSection = null;

        try {
            selectedSection = Configuration.getAccessableSectionList().get(lastSelectedOUTArrayIndex);
        }catch (IndexOutOfBoundsException e){}

        return selectedSection;
    }

    /**
     * Reversing the route rebuilds the accessible list in the other order, so the old indexes and
     * row mappings would point at the wrong sections. They are reset, and both arranged lists must
     * be rebuilt before a row can be selected again.
     */
    public void changeRouteOrder()
    {
        Configuration.setIsRouteFowardOrder(!Configuration.isRouteFowardOrder());
        Configuration.refreshAccessableSectionList();
        lastSelectedINArrayIndex = 0;
        lastSelectedOUTArrayIndex = 0;

        indexesOfArrangedINList.clear();
        indexesOfArrangedOUTList.clear();
    }

    /**
     * Prints using the next ticket ID and the current IN and OUT selections.
     */
    public void printTicket(TicketType ticketType,final int qtyFull,final int qtyHalf, final int total, final int cashPaid, final int balance, final boolean isWithoutBalance) throws IOException
    {
        printTicket(ticketType,getNextTicketID(),getLastSelectedSectionIN().name,getLastSelectedSectionOUT().name,
                qtyFull,qtyHalf, total,cashPaid, balance, isWithoutBalance);
    }


    /**
     * Sends the ticket piece by piece, in this order: title, subtitle, header, section names,
     * per-person lines, total, footer lines, balance block, blank lines. An IOException stops the
     * sequence at that point, and whatever was already sent stays printed. The per-person charge
     * always comes from the current selection, not from the section names passed in.
     */
    public void printTicket(TicketType ticketType,long referenceID,String sectionInString, String sectionOutString,final int qtyFull,final int qtyHalf,final int total,final int cashPaid, final int balance, final boolean isWithoutBalance) throws IOException
    {
        currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
        BluetoothConnection.getInstance().printData(centerAlignment);
        if(!Configuration.getPrintTitle().equals(""))
        {
            BluetoothConnection.getInstance().printData(fontBold);
            BluetoothConnection.getInstance().printData(Configuration.getPrintTitle()+"\n");
        }

        if(!Configuration.getPrintSubTitle().equals(""))
        {
            BluetoothConnection.getInstance().printData(fontBold);
            BluetoothConnection.getInstance().printData(Configuration.getPrintSubTitle()+"\n");
        }

        BluetoothConnection.getInstance().printData(fontSmall);

        // Pads the reference to eight characters with leading zeros, so 42 prints as 00000042.
        String formatedRefNo = String.format("%8s",referenceID).replace(' ','0');

        // The route endpoints come from the first and last entries of
        // Configuration.getSectionList(), not from the accessible list the selections index.
        String headderData =
                String.format("Route Number : %s - %s\n%s\n%s\n",
                        Configuration.getRouteNumber(),
                        ServiceType.ServiceCategory.getCategoryPrintString(Configuration.getServiceCategory()),
                        Configuration.getSectionList().get(0).name
                                +" - "+Configuration.getSectionList().get(Configuration.getSectionList().size() - 1).name,
                        formatedRefNo + " - " + currentDateTimeString);

        BluetoothConnection.getInstance().printData(headderData);

        BluetoothConnection.getInstance().printData(fontNormal);

        String inOutData;

        if(Configuration.isPrintSectionInCapital())
        {
             inOutData = String.format("%s\n%s\n",
                    sectionInString.toUpperCase(),
                     sectionOutString.toUpperCase());
        }
        else
            {
             inOutData = String.format("%s\n%s\n",
                    sectionInString,
                    sectionOutString);
        }


        BluetoothConnection.getInstance().printData(inOutData);

        // Luggage tickets skip the per-passenger lines and print only the total.
        if(ticketType == TicketType.PASSANGER)
        {
            BluetoothConnection.getInstance().printData(fontSmall);

            if(qtyFull!=0) {
                String q = String.format("Full : %s x %s.00 \n",qtyFull, getChargePerOnePerson());
                BluetoothConnection.getInstance().printData(q);
            }

            if(qtyHalf!=0) {
                // Half the charge, rounded up, so a charge of 25 prints as 13.
                String q = String.format("Half : %s x %s.00 \n",qtyHalf, Integer.toString((int) Math.ceil(getChargePerOnePerson()/2.0)));
                BluetoothConnection.getInstance().printData(q);
            }

        }

        BluetoothConnection.getInstance().printData(fontNormal);

        String totalData;

        if(ticketType == TicketType.PASSANGER)
        {
            BluetoothConnection.getInstance().printData("TOTAL: ");
            totalData = String.format("Rs.%s.00 \n", total);

        }
        else
            {
            BluetoothConnection.getInstance().printData("LAGUAGE BILL TOTAL: \n");
            totalData =  String.format("Rs.%s.00 \n", total);

        }

        BluetoothConnection.getInstance().printData(fontBoldMedium);
        BluetoothConnection.getInstance().printData(totalData);

        if(!Configuration.getPrintBottomLine1().equals(""))
        {
            BluetoothConnection.getInstance().printData(fontSmall);
            BluetoothConnection.getInstance().printData(Configuration.getPrintBottomLine1()+"\n");
        }

        if(!Configuration.getPrintBottomLine2().equals(""))
        {
            BluetoothConnection.getInstance().printData(fontNormal);
            BluetoothConnection.getInstance().printData(Configuration.getPrintBottomLine2()+"\n");
        }

        if(!isWithoutBalance)
        {
            BluetoothConnection.getInstance().printData(fontNormal);

            // The BALANCE line shows cashPaid minus total, so 100 paid against 63 prints 37.
            String balanceData = String.format("----------------------------\nBalance Description\n" +
                            " Cash Paid : Rs. %s.00\n"+
                            " Total Fare: Rs. %s.00\n"+
                            " BALANCE   : Rs. %s.00\n"+
                            "- Happy Journey with SLBG.lk -\n",
                    cashPaid,
                    total,
                    cashPaid - total);

            BluetoothConnection.getInstance().printData(balanceData);

        }

        BluetoothConnection.getInstance().printData(fontNormal);

        // Feeds the configured number of empty lines at the end of the ticket.
        for(int i=0; i<Configuration.getBlankLineBottom() ; i++)
            BluetoothConnection.getInstance().printData("\n");

    }



    /**
     * Reads the highest stored ID each time and reserves nothing, so repeated calls return the
     * same value until a ticket is inserted.
     */
    private long getNextTicketID()
    {
        return db.getLastTicketID()+1;
    }


}
