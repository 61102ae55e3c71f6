package com.galvivo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * The in-app purchase API's public types: the markets, the listeners a game passes to
 * {@code com.galvivo.iapv4.IapV4Impl} and its market, the products and the receipts.
 */
public class IAPV4 {
    /** The markets a game can sell through; {@code value} is the IAP server's market id. */
    public enum IAPV4Type {
        GOOGLE_PLAYSTORE(1);

        public final int value;

        IAPV4Type(int value) {
            this.value = value;
        }
    }

    /** A product on sale in the selected market. */
    public static class IAPV4Product {
        /** The market's product type ("inapp" or "subs" on Google Play). */
        public String productType;
        public String marketPid;
        public String currency;
        /** The price in {@link #currency}, as a number. */
        public double price;
        /** The price as the market shows it, with its currency sign. */
        public String displayPrice;
        public String title;
        public String productDescription;

        public IAPV4Product(String productType, String marketPid, String currency, double price,
                            String displayPrice, String title, String productDescription) {
            this.productType = productType;
            this.marketPid = marketPid;
            this.currency = currency;
            this.price = price;
            this.displayPrice = displayPrice;
            this.title = title;
            this.productDescription = productDescription;
        }

        @NonNull
        @Override
        public String toString() {
            return "IAPV4Product(marketPid=" + marketPid + ", productType=" + productType + ", price=" + displayPrice + ")";
        }
    }

    /** A completed purchase: the product, the game's payload and the market's purchase data for the game server. */
    public static class IAPV4Receipt {
        public final IAPV4Type type;
        public final IAPV4Product product;
        public final String iapPayload;
        /** The market's purchase record, handed on as is for the game server to verify. */
        public final String bypassInfo;

        public IAPV4Receipt(IAPV4Type type, IAPV4Product product, String iapPayload, String bypassInfo) {
            this.type = type;
            this.product = product;
            this.iapPayload = iapPayload;
            this.bypassInfo = bypassInfo;
        }
    }

    /** What a subscription purchase needs: the product, the one it replaces if any, the offer and the game's payload. */
    public static class IAPV4PurchaseParam {
        @NonNull
        public String marketPid = "";
        @Nullable
        public String oldMarketPid;
        @Nullable
        public String offerToken;
        @Nullable
        public String iapPayload;

        @NonNull
        @Override
        public String toString() {
            return "IAPV4PurchaseParam(marketPid=" + marketPid + ", oldMarketPid=" + oldMarketPid
                    + ", offerToken=" + offerToken + ", iapPayload=" + iapPayload + ")";
        }
    }

    public interface IAPV4MarketInfoListener {
        void onIAPV4MarketInfo(ResultAPI result, ArrayList<IAPV4Type> iapV4TypeList);
    }

    public interface IAPV4ProductInfoListener {
        void onIAPV4ProductInfo(ResultAPI result, ArrayList<IAPV4Product> iapV4ProductList, int balance);
    }

    public interface IAPV4PurchaseListener {
        void onIAPV4Purchase(ResultAPI result, IAPV4Receipt iapV4Receipt);
    }

    public interface IAPV4RestoreListener {
        void onIAPV4Restore(ResultAPI result, ArrayList<IAPV4Receipt> iapV4ReceiptList);
    }

    public interface IAPV4TransactionFinishListener {
        void onIAPV4TransactionFinish(ResultAPI result, String marketPid);
    }
}
