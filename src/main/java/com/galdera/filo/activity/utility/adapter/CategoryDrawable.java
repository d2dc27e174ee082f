/*
 * Static lookups that convert between integer category codes, category drawables, map pin
 * drawables, category name strings and category button ids. Unknown inputs fall back to the
 * "other" choice in every method. The reverse lookups give 9 for "other", and the forward lookups
 * send 9 to "other" through their defaults, so 9 round-trips while 4, 6 and 7 come back as 9.
 */
package com.galdera.filo.activity.utility.adapter;

import com.galdera.filo.R;

public class CategoryDrawable {

    /**
     * Example: 10 gives carkey and 3 gives backpack, while 4, 6, 7 and any unlisted code such as 9
     * give other; the default being written first does not change which cases match.
     */
    public static int category2drawable(int category) {
        switch (category) {
            default:
                return R.drawable.other;
            case 0:
                return R.drawable.key;
            case 10:
                return R.drawable.carkey;
            case 4:
                return R.drawable.other;
            case 2:
                return R.drawable.bag;
            case 1:
                return R.drawable.wallet;
            case 5:
                return R.drawable.pc;
            case 8:
                return R.drawable.car;
            case 6:
            case 7:
                return R.drawable.other;
            case 3:
                return R.drawable.backpack;
        }
    }

    /*
     * Questa funzione resituisce il pin da utilizzare in base alla categoria scelta.
     * */
    public static int category2pinmap(int category) {
        // Default shares the case-4 return, so 6, 9 and any other unlisted code get the other pin.
        switch (category) {
            default:
            case 4:
                return R.drawable.choose_other_pin;
            case 0:
                return R.drawable.choose_keys_pin;
            case 10:
                return R.drawable.choose_carkey_pin;
            case 2:
                return R.drawable.choose_bag_pin;
            case 1:
                return R.drawable.choose_wallet_pin;
            case 5:
                return R.drawable.choose_laptop_pin;
            case 8:
                return R.drawable.choose_car_pin;
            case 7:
                return R.drawable.choose_other_pin;
            case 3:
                return R.drawable.choose_backpack_pin;
        }
    }

    /*
     * Given a category and its low battery flag,
     * return the corresponding int of the resource icon
     *
     * */
    public static int category2drawable(int category, boolean lowbattery) {
        switch (category) {
            case 4:
            case 6:
            case 7:
            default:
                return chooseOtherDrawable(lowbattery);
            case 2:
                return (lowbattery ? R.drawable.bag : R.drawable.bag);
            case 1:
                return (lowbattery ? R.drawable.wallet : R.drawable.wallet);
            case 5:
                return (lowbattery ? R.drawable.pc : R.drawable.pc);
            case 8:
                return (lowbattery ? R.drawable.car : R.drawable.car);

            case 0:
                return (lowbattery ? R.drawable.key : R.drawable.key);
            case 10:
                return (lowbattery ? R.drawable.carkey : R.drawable.carkey);
            case 3:
                return (lowbattery ? R.drawable.backpack : R.drawable.backpack);

        }
    }

    /**
     * Both branches return the same drawable, so lowbattery does not affect the result.
     */
    public static int chooseOtherDrawable(boolean lowbattery) {

        if (lowbattery) {
            return R.drawable.other;
        } else {
            return R.drawable.other;
        }
    }

    /**
     * Example: 5 gives "laptop" even though its drawable is pc; 4, 6, 7 and unlisted codes give
     * "other".
     */
    public static String code2category(int cat) {

        String category;
        switch (cat) {
            default:
                category = "other";
                break;

            case 0:
                category = "key";
                break;
            case 10:
                category = "carkey";
                break;

            case 4:
                category = "other";
                break;

            case 2:
                category = "bag";
                break;
            case 1:
                category = "wallet";
                break;
            case 5:
                category = "laptop";
                break;
            case 8:
                category = "car";
                break;
            case 6:
            case 7:
                category = "other";
                break;
            case 3:
                category = "backpack";
                break;
        }

        return category;
    }

    /**
     * Reverse of category2drawable: other maps to 9 rather than 4, so category 4 goes to other and
     * comes back as 9. Unrecognized ids also give 9.
     */
    public static int drawable2category(int id) {
        switch (id) {
            default:
            case R.drawable.other: //other
                return 9;
            case R.drawable.key:
                return 0;
            case R.drawable.carkey:
                return 10;
            case R.drawable.bag:
                return 2;
            case R.drawable.backpack:
                return 3;
            case R.drawable.wallet:
                return 1;
            case R.drawable.pc:
                return 5;
            case R.drawable.car:
                return 8;
        }
    }

    /**
     * Maps the pressed category button to its code; the other button and any unrecognized id give
     * 9.
     */
    public static int idButton2category(int id) {

        switch (id) {
            default:
            case R.id.choose_category_other_button:// other
                return 9;
            case R.id.choose_category_wallet_button://wallet
                return 1;
            case R.id.choose_category_bag_button:// bag
                return 2;
            case R.id.choose_category_laptop_button://laptop
                return 5;
            case R.id.choose_category_car_button:// car
                return 8;
            case R.id.choose_category_carkey_button:
                return 10;
            case R.id.choose_category_key_button:
                return 0;
            case R.id.choose_category_backpack_button:
                return 3;
        }
    }

}
