package com.belvevo.orderingcatalogue;

/*
* Classes of stock level tiers, which determine the colour of the stock numbers
* displayed on the cards.
 */
public enum StockLevelTier {LOW, MEDUIM, HIGH}
