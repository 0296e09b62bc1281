/*
 * Stores an id and four int values: the three the constructor takes (the normal, semi-luxury and
 * AC prices) and special, which starts at 0 and changes only through setSpecial. The getters and
 * setters pass values through with no checks, so zero, negative or duplicate values are kept
 * exactly as given.
 */
package com.zenbetro.datamodels;

public class PriceDataModel {

    private int id, normalPrice, semiLuxuryPrice, acPrice, special;

    public PriceDataModel(int id, int normalPrice, int semiLuxuryPrice, int acPrice) {
        this.setId(id);
        this.setNormalPrice(normalPrice);
        this.setSemiLuxuryPrice(semiLuxuryPrice);
        this.setAcPrice(acPrice);
        special = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNormalPrice() {
        return normalPrice;
    }

    public void setNormalPrice(int normalPrice) {
        this.normalPrice = normalPrice;
    }

    public int getSemiLuxuryPrice() {
        return semiLuxuryPrice;
    }

    public void setSemiLuxuryPrice(int semiLuxuryPrice) {
        this.semiLuxuryPrice = semiLuxuryPrice;
    }

    public int getAcPrice() {
        return acPrice;
    }

    public void setAcPrice(int acPrice) {
        this.acPrice = acPrice;
    }

    public int getSpecial() {
        return special;
    }

    public void setSpecial(int special) {
        this.special = special;
    }
}
