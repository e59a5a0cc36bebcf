/*
 * Holds the title, icon resource and optional counter of one navigation-drawer entry. Its values
 * are set only through the constructors and read back through getters.
 */
package com.lanmelix.slidingmenu.model;

public class NavItem {
 
    private String title;
    private int iconRes;
    /**
     * The no-argument and two-argument constructors keep these defaults, so the counter stays
     * hidden with text "0".
     */
    private String counterText = "0"; // default
    private boolean counterVisible = false; // default
 
    /**
     * Leaves title null and iconRes 0, and no setters exist to change them later.
     */
    public NavItem() {
 
    }
 
    // for items with non-visible counter
    public NavItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
 
    // for items with a counter
    public NavItem(String title, int iconRes, boolean counterVisible, String counterText) {
        this.title = title;
        this.iconRes = iconRes;
        this.counterVisible = counterVisible;
        this.counterText = counterText;
    }
 
    public String getTitle() { return this.title; }
  
    public int getIconRes() { return this.iconRes; }
    
    public String getCounterText() {
        return this.counterText;
    }
  
    public boolean isCounterVisible() {
        return this.counterVisible;
    }
}
