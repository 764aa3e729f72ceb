/*
 * Maps each boss id from 1 to 71 to a newly built Boss with its fixed name, image and progression
 * data. BossContainer calls getBoss once for each id, in order, to fill its roster. Each case sets
 * a prevId, which is either -1 or a lower id, a needKey value, and, for some ids, flags for key
 * buying, battle mode or time mode and a comboIndex. Following prevId links from any boss
 * therefore always ends at a boss whose prevId is -1.
 */
package ru.elrodor.prison2.bosses.model;

import ru.elrodor.prison2.R;

public class BossFactory {
    /**
     * Builds a new object on every call, so two calls with the same id give separate, equal-valued
     * bosses.
     */
    public static Boss getBoss(int id) {
        Boss b = new Boss();
        b.setId(id);
        // Default that cases without their own setComboIndex keep; 15 cases override it.
        b.setComboIndex(-1);
        // An id outside 1..71 matches no case, so the result carries only the id and comboIndex
        // -1, with no name, prevId or image set.
        switch (id) {
            // 1 Кирпич
            case 1:
                // Only this case calls setKeys and setWins; every other case leaves those at
                // whatever Boss starts with.
                b.setName("Кирпич");
                b.setPrevId(-1);
                b.setNeedKey(-1);
                b.setImage(R.drawable.icon_01);
                b.setKeys(0);
                b.setWins(0);
                break;
            case 2:
                b.setName("Сизый");
                // Starts the first linked chain: 2 points to 1, 3 to 2, 4 to 3 and 5 to 4.
                b.setPrevId(1);
                b.setNeedKey(3);
                // setKeyBuy(true) appears only for ids 2, 3, 4, 7, 8, 9 and 24.
                b.setKeyBuy(true);
                // Ids 2, 3 and 4 get comboIndex 4, 7 and 10, which rise by 3 along this chain.
                b.setComboIndex(4);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_02);
                break;
            // 3 Махно
            case 3:
                b.setName("Махно");
                b.setPrevId(2);
                b.setNeedKey(3);
                b.setKeyBuy(true);
                b.setComboIndex(7);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_03);
                break;
            // 4 Лютый
            case 4:
                b.setName("Лютый");
                b.setPrevId(3);
                b.setNeedKey(3);
                b.setKeyBuy(true);
                b.setComboIndex(10);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_04);
                break;
            case 5:
                b.setName("Шайба");
                // Id 5 is the prevId of ids 11, 14, 27, 32 and 34, so several branches leave from
                // this point.
                b.setPrevId(4);
                b.setNeedKey(1);
                b.setComboIndex(34);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_05);
                break;
            case 6:
                b.setName("Палыч");
                // prevId -1 here starts a second chain, 6 to 7 to 8 to 9 to 10, which runs apart
                // from ids 1 to 5.
                b.setPrevId(-1);
                b.setNeedKey(-1);
                b.setComboIndex(22);
                b.setImage(R.drawable.icon_06);
                break;
            // 7 Циклоп
            case 7:
                b.setName("Циклоп");
                // Ids 7, 8 and 9 each need key value 3 and allow key buying, unlike id 6, which
                // needs none.
                b.setPrevId(6);
                b.setNeedKey(3);
                b.setKeyBuy(true);
                b.setComboIndex(25);
                b.setImage(R.drawable.icon_07);
                break;
            case 8:
                b.setName("Бес");
                b.setPrevId(7);
                b.setNeedKey(3);
                b.setKeyBuy(true);
                b.setComboIndex(31);
                b.setImage(R.drawable.icon_08);
                break;
            // 9 Паленый
            case 9:
                b.setName("Паленый");
                b.setPrevId(8);
                b.setNeedKey(3);
                b.setKeyBuy(true);
                b.setComboIndex(43);
                b.setImage(R.drawable.icon_09);
                break;
            // 10 Борзов
            case 10:
                b.setName("Борзов");
                // Id 10 is the prevId of ids 15, 26, 28 and 36, so it joins the second chain to
                // four later bosses.
                b.setPrevId(9);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setComboIndex(46);
                b.setImage(R.drawable.icon_10);
                break;
            case 11:
                b.setName("Хирург");
                // Links back to id 5 rather than to id 10, so id 11 belongs to the first chain's
                // branches.
                b.setPrevId(5);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_11);
                break;
            case 12:
                b.setName("Раиса");
                b.setPrevId(-1);
                b.setNeedKey(-1);
                // Only ids 12, 13 and 22 turn on time mode.
                b.setTimeMode(true);
                b.setImage(R.drawable.icon_12);
                break;
            case 13:
                b.setName("Близнецы");
                b.setPrevId(-1);
                b.setNeedKey(-1);
                b.setTimeMode(true);
                b.setImage(R.drawable.icon_13);
                break;
            case 14:
                b.setName("Бурят");
                // Id 14 is in turn the prevId of id 40, so 40 leads back through 14 and 5 to id 1.
                b.setPrevId(5);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setComboIndex(37);
                b.setImage(R.drawable.icon_14);
                break;
            case 15:
                b.setName("Дюбель");
                b.setPrevId(10);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_15);
                break;
            // 16 Дядя Миша
            case 16:
                b.setName("Дядя Миша");
                // Id 16 has no prevId, yet id 37 names it, so 16 heads a short chain of its own.
                b.setPrevId(-1);
                b.setNeedKey(-1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_16);
                break;
            case 17:
                b.setName("Жестянщики");
                b.setPrevId(-1);
                // Id 17 heads its own chain; ids 18, 20, 33 and 35 name it as their prevId.
                b.setNeedKey(-1);
                b.setImage(R.drawable.icon_17);
                break;
            case 18:
                b.setName("Отбой");
                b.setPrevId(17);
                b.setNeedKey(3);
                b.setImage(R.drawable.icon_18);
                break;
            case 19:
                b.setName("Бугор");
                b.setPrevId(11);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_19);
                break;
            case 20:
                b.setName("Боцман");
                b.setPrevId(17);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_20);
                break;
            case 21:
                b.setName("Жульбаны");
                b.setPrevId(20);
                b.setNeedKey(1);
                b.setBattleMode(true);
                // Id 21 is the prevId of ids 29, 38 and 54, and 54 is in turn the prevId of id 60.
                b.setComboIndex(52);
                b.setImage(R.drawable.icon_21);
                break;
            case 22:
                b.setName("Цербер");
                b.setPrevId(-1);
                b.setNeedKey(-1);
                b.setTimeMode(true);
                // Only id 22 sets both time mode and battle mode.
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_22);
                break;
            case 23:
                b.setName("Пресс");
                b.setPrevId(11);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_23);
                break;
            case 24:
                b.setName("Гастролер");
                b.setPrevId(4);
                // Id 24 is the only case that names a prevId, 4, while keeping needKey -1.
                b.setNeedKey(-1);
                b.setKeyBuy(true);
                b.setImage(R.drawable.icon_24);
                break;
            case 25:
                b.setName("Ташкент");
                b.setPrevId(-1);
                b.setNeedKey(-1);
                // Id 25 gets a comboIndex even though it names no prevId.
                b.setComboIndex(58);
                b.setImage(R.drawable.icon_25);
                break;
            case 26:
                b.setName("Конвой");
                b.setPrevId(10);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_26);
                break;
            case 27:
                b.setName("Бандяк");
                b.setPrevId(5);
                // needKey 2 occurs only here; every other case uses -1, 1 or 3.
                b.setNeedKey(2);
                b.setBattleMode(true);
                b.setComboIndex(40);
                b.setImage(R.drawable.icon_27);
                break;
            case 28:
                b.setName("Бульдозер");
                b.setPrevId(10);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_28);
                break;
            case 29:
                b.setName("Контрабас");
                b.setPrevId(21);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_29);
                break;
            case 30:
                b.setName("Воркута");
                b.setPrevId(-1);
                b.setNeedKey(-1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_30);
                break;
            case 31:
                b.setName("Крест");
                b.setPrevId(15);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_31);
                break;
            case 32:
                b.setName("Север");
                b.setPrevId(5);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_32);
                break;
            case 33:
                b.setName("Шнифер");
                b.setPrevId(17);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setComboIndex(55);
                b.setImage(R.drawable.icon_33);
                break;
            case 34:
                b.setName("Гризли");
                b.setPrevId(5);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_34);
                break;
            case 35:
                b.setName("Бивень");
                b.setPrevId(17);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_35);
                break;
            case 36:
                b.setName("Кусто");
                b.setPrevId(10);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_36);
                break;
            case 37:
                b.setName("Феня");
                b.setPrevId(16);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_37);
                break;
            case 38:
                b.setName("Крюгер");
                b.setPrevId(21);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_38);
                break;
            case 39:
                b.setName("Карло");
                b.setPrevId(11);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_39);
                break;
            case 40:
                b.setName("Мазай");
                b.setPrevId(14);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_40);
                break;
            case 41:
                b.setName("Фин");
                // A worked chain: 41 points to 26, 26 to 10, then 10 to 9, 8, 7 and 6, whose
                // prevId -1 ends the walk after six steps.
                b.setPrevId(26);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_41);
                break;
            case 42:
                b.setName("Мезен");
                b.setPrevId(-1);
                b.setNeedKey(-1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_42);
                break;
            case 43:
                b.setName("Ёхан");
                // Id 43 names id 8 and is itself the prevId of id 46.
                b.setPrevId(8);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setComboIndex(49);
                b.setImage(R.drawable.icon_43);
                break;
            case 44:
                b.setName("Чебот");
                b.setPrevId(20);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_44);
                break;
            case 45:
                b.setName("Абу");
                b.setPrevId(4);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_45);
                break;
            case 46:
                b.setName("Дантист");
                b.setPrevId(43);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_46);
                break;
            case 47:
                b.setName("Бельмондо");
                b.setPrevId(20);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_47);
                break;
            case 48:
                b.setName("Немой");
                b.setPrevId(23);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_48);
                break;
            case 49:
                b.setName("Чугун");
                // Id 49 starts the chain 69 to 65 to 55 to 49 to 12, which ends at 12 because 12
                // has prevId -1.
                b.setPrevId(12);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_49);
                break;
            case 50:
                b.setName("Змей");
                b.setPrevId(19);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_50);
                break;
            case 51:
                b.setName("Шмель");
                b.setPrevId(18);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_51);
                break;
            case 52:
                b.setName("Старшой");
                // Ids 48, 52 and 53 all name id 23, which in turn names id 11.
                b.setPrevId(23);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_52);
                break;
            case 53:
                b.setName("Бидон");
                b.setPrevId(23);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_53);
                break;
            case 54:
                b.setName("Шизо");
                b.setPrevId(21);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_54);
                break;
            case 55:
                b.setName("Кнут");
                b.setPrevId(49);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_55);
                break;
            case 56:
                b.setName("Зубр");
                b.setPrevId(-1);
                b.setNeedKey(-1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_56);
                break;
            case 57:
                b.setName("Мельдоний");
                b.setPrevId(-1);
                b.setNeedKey(-1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_57);
                break;
            case 58:
                b.setName("Борисыч");
                b.setPrevId(-1);
                b.setNeedKey(-1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_58);
                break;
            case 59:
                b.setName("Полтос");
                // Id 59 continues from 52: the walk 70 to 67 to 59 to 52 to 23 to 11 to 5 to 4 to
                // 3 to 2 to 1 takes ten steps.
                b.setPrevId(52);
                b.setNeedKey(3);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_59);
                break;
            case 60:
                // Id 60 names id 54 and, like ids 64 and 68, sets no battle mode.
                b.setName("Атас");
                b.setPrevId(54);
                b.setNeedKey(3);
                b.setImage(R.drawable.icon_60);
                break;
            case 61:
                // Ids 61, 62, 63 and 68 share an empty name, the ic_launcher image and needKey 1
                // with prevId -1. Of these, only 68 sits at an index that a BossContainer group
                // uses, and that group is not among the three.
                b.setName("");
                b.setPrevId(-1);
                b.setNeedKey(1);
                b.setImage(R.drawable.ic_launcher);
                break;
            case 62:
                b.setName("");
                b.setPrevId(-1);
                b.setNeedKey(1);
                b.setImage(R.drawable.ic_launcher);
                break;
            case 63:
                b.setName("");
                b.setPrevId(-1);
                b.setNeedKey(1);
                b.setImage(R.drawable.ic_launcher);
                break;
            case 64:
                b.setName("Тротил");
                // Id 64 names id 50, which names 19, then 11, so it leads back to id 1.
                b.setPrevId(50);
                b.setNeedKey(1);
                b.setImage(R.drawable.icon_64);
                break;
            case 65:
                b.setName("Сыч");
                b.setPrevId(55);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_65);
                break;
            case 66:
                b.setName("Лукум");
                b.setPrevId(-1);
                b.setNeedKey(-1);
                // Id 66 has no prevId but is still listed among the prisoners, at index 65.
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_66);
                break;
            case 67:
                b.setName("Ява");
                b.setPrevId(59);
                b.setNeedKey(1);
                b.setBattleMode(true);
                b.setImage(R.drawable.icon_67);
                break;
            case 68:
                b.setName("");
                b.setPrevId(-1);
                b.setNeedKey(1);
                b.setImage(R.drawable.ic_launcher);
                break;
            case 69:
                b.setName("Гром");
                b.setPrevId(65);
                b.setNeedKey(3);
                // Ids 69, 70 and 71 set battle mode to false explicitly, where other cases that
                // leave battle mode off simply skip the call.
                b.setBattleMode(false);
                b.setImage(R.drawable.icon_69);
                break;
            case 70:
                b.setName("Беня");
                b.setPrevId(67);
                b.setNeedKey(1);
                b.setBattleMode(false);
                b.setImage(R.drawable.icon_70);
                break;
            case 71:
                b.setName("Кощей");
                // Id 71 ends the id range that BossContainer requests, and its index 70 is the
                // highest one the grouping methods read.
                b.setPrevId(-1);
                b.setNeedKey(-1);
                b.setBattleMode(false);
                b.setImage(R.drawable.icon_71);
                break;
        }

        // Also reached when no case matched, so the caller gets a Boss for any int id and never
        // null.
        return b;
    }
}
