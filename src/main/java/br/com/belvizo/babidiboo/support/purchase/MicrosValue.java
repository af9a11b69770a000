package br.com.belvizo.babidiboo.support.purchase;

public class MicrosValue {

    private int micros;

    public MicrosValue(int micros, String friendly) {
        this.micros = micros;
    }

    public double toSeconds() {
        return micros / 1000000.0;
    }
}
