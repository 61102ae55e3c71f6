/*
 * Runs NewsBadgeConverter's migration over the given menu list.
 */
package com.galvivo.promotion

internal fun migrateNewsBadge(menuList: ArrayList<PromotionNetwork.Menu>) {
    NewsBadgeConverter(menuList).migration()
}
