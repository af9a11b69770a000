/*
 * Holds a price in micros; toCurrencyUnits divides by one million, so 1990000 becomes 1.99.
 */
package br.com.belvizo.babidiboo.support.purchase;

public class MicrosValue {

    private int micros;

    public MicrosValue(int micros, String currencyCode) {
        this.micros = micros;
    }

    public double toCurrencyUnits() {
        return micros / 1000000.0;
    }
}
