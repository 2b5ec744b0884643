/*
 * Lets the logic tell its context that the stored set was reloaded.
 */
package pl.oblevia.angrytalkingmonkey.crosspromo;

public interface CrossPromoRefreshable {
    public void refreshData();
}
