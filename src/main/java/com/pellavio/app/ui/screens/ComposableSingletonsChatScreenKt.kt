/*
 * Holds a fixed set of composable lambda instances as internal vals of one Kotlin object, so code
 * in this module can pass the same instance on every pass instead of allocating a new lambda each
 * recomposition. Each val is built by composableLambdaInstance from an integer key, tracked =
 * false and a block that ignores its parameters, then cast to a plain function type. Three shapes
 * occur: (Composer, Int) -> Unit, (RowScope, Composer, Int) -> Unit and (LazyItemScope, Composer,
 * Int) -> Unit. The vals are set once during object initialization and never reassigned, and no
 * call order among them is required.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable singletons for ChatScreen.kt.
 * Each entry caches a composable lambda under its group key as a Function2/Function3 instance.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ChatScreenKt` {

    /**
     * Kotlin initializes every property of an object when the object is first touched. Reading
     * this val therefore builds all the others too, in declaration order. That initialization runs
     * once per class loader under the JVM class-init lock, so concurrent first reads from several
     * threads see the same instances.
     */
    internal val lambda_1 = composableLambdaInstance(key = 404762687, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * The runtime uses the key as the group key whenever this lambda is invoked inside a
     * composition. Changing it, for instance from -1960190509 to any other Int, makes the composer
     * treat the group as a different one, so it is rebuilt on the next pass rather than matched to
     * the old one.
     */
    internal val lambda_2 = composableLambdaInstance(key = -1960190509, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * tracked = false tells the runtime not to record which restart scopes read this lambda. Such
     * tracking matters only when a ComposableLambda's block is replaced through update, and these
     * vals are never updated after construction, so there would be nothing to invalidate.
     */
    internal val lambda_3 = composableLambdaInstance(key = -64545668, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * composableLambdaInstance returns a ComposableLambda, which implements function interfaces of
     * several arities, and the as cast narrows it to Function2 so callers can invoke it directly.
     * Generic arguments are erased at runtime, so only the Function2 interface is actually
     * checked, and that unchecked cast is what the object-level suppression covers.
     */
    internal val lambda_4 = composableLambdaInstance(key = -435695474, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * In every shape the trailing Int is the change-flags argument of the Compose calling
     * convention. The block reads neither it nor the Composer, so any flag value a caller passes
     * yields the same Unit result.
     */
    internal val lambda_5 = composableLambdaInstance(key = -1106786981, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * Because this is a val on a singleton, every caller receives the identical instance on every
     * recomposition. A composable that compares its lambda parameter with the previous one
     * therefore sees no change and may skip, which a lambda created freshly on each call would
     * prevent.
     */
    internal val lambda_6 = composableLambdaInstance(key = 2145939002, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * Keys span the full Int range, so positive and negative values are equally valid. 2145939002
     * above and -650906282 here are both ordinary keys, and nothing in this object compares or
     * sorts them.
     */
    internal val lambda_7 = composableLambdaInstance(key = -650906282, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * Internal visibility limits these vals to the same Kotlin module, so renaming or removing one
     * can only affect callers inside that module. The numeric suffix follows declaration order,
     * and no code in this object reads it.
     */
    internal val lambda_8 = composableLambdaInstance(key = 1103697689, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * Reading lambda_9 or any other val never starts composition by itself. The block runs only
     * when a caller invokes the returned function with an active Composer, for example
     * lambda_9(composer, 0).
     */
    internal val lambda_9 = composableLambdaInstance(key = 1227403272, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_10 = composableLambdaInstance(key = 1706086318, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_11 = composableLambdaInstance(key = 1614275682, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_12 = composableLambdaInstance(key = 1448142245, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_13 = composableLambdaInstance(key = -201664670, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_14 = composableLambdaInstance(key = 1044868630, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_15 = composableLambdaInstance(key = -647172399, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_16 = composableLambdaInstance(key = -1360472539, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_17 = composableLambdaInstance(key = -1704130771, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_18 = composableLambdaInstance(key = -1771223312, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_19 = composableLambdaInstance(key = 1822275236, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_20 = composableLambdaInstance(key = 1770852775, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_21 = composableLambdaInstance(key = 1618031269, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_22 = composableLambdaInstance(key = 1566608808, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * When invoked, the instance opens a restart group under its key, here 1413787302, passes the
     * Composer and flags on to the block, and then closes the group. The block reads no snapshot
     * state, so that restart scope never has a reason to rerun on its own.
     */
    internal val lambda_23 = composableLambdaInstance(key = 1413787302, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_24 = composableLambdaInstance(key = 1362364841, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_25 = composableLambdaInstance(key = 1209543335, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_26 = composableLambdaInstance(key = 1158120874, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_27 = composableLambdaInstance(key = 1005299368, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_28 = composableLambdaInstance(key = 953876907, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_29 = composableLambdaInstance(key = 1723298248, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_30 = composableLambdaInstance(key = 350820811, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_31 = composableLambdaInstance(key = -915900289, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_32 = composableLambdaInstance(key = -1311757374, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_33 = composableLambdaInstance(key = 1341646463, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_34 = composableLambdaInstance(key = 945789378, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_35 = composableLambdaInstance(key = 801055401, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_36 = composableLambdaInstance(key = 749632940, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_37 = composableLambdaInstance(key = 1137402496, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * No entry reads another, so reordering declarations changes nothing at runtime. If an entry
     * ever referred to a val declared below it, that reference would still be null during object
     * initialization, because properties are assigned strictly from top to bottom.
     */
    internal val lambda_38 = composableLambdaInstance(key = 741545411, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_39 = composableLambdaInstance(key = 545388973, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_40 = composableLambdaInstance(key = 392567467, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_41 = composableLambdaInstance(key = 341145006, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_42 = composableLambdaInstance(key = 188323500, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_43 = composableLambdaInstance(key = 136901039, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_44 = composableLambdaInstance(key = -1154191640, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_45 = composableLambdaInstance(key = 1546679365, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_46 = composableLambdaInstance(key = 933158529, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_47 = composableLambdaInstance(key = 537301444, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_48 = composableLambdaInstance(key = -1305930888, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_49 = composableLambdaInstance(key = 527499771, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_50 = composableLambdaInstance(key = -176762771, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_51 = composableLambdaInstance(key = 1233561430, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_52 = composableLambdaInstance(key = 463614440, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_53 = composableLambdaInstance(key = -678571289, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_54 = composableLambdaInstance(key = -386809840, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_55 = composableLambdaInstance(key = -1039278827, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * lambda_56 takes a RowScope as its first parameter. Calling it as lambda_56(scope, composer,
     * 0) passes the receiver explicitly, which matches the JVM form of a composable lambda with a
     * RowScope receiver. It therefore fits content slots declared as RowScope.() -> Unit, such as
     * the content of Row or a Material Button.
     */
    internal val lambda_56 = composableLambdaInstance(key = -537260245, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    /**
     * The shapes alternate throughout the object, so the function type at the end of each line,
     * not its position, tells which slot an entry fits. Assigning lambda_57 where a RowScope
     * receiver is required fails at compile time, because Function2 and Function3 types are not
     * assignable to each other.
     */
    internal val lambda_57 = composableLambdaInstance(key = -1234880952, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_58 = composableLambdaInstance(key = 1960025024, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_59 = composableLambdaInstance(key = -812420898, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_60 = composableLambdaInstance(key = 1317012983, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_61 = composableLambdaInstance(key = -898312200, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_62 = composableLambdaInstance(key = -1903021633, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_63 = composableLambdaInstance(key = 720976321, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_64 = composableLambdaInstance(key = -2051469601, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_65 = composableLambdaInstance(key = 77964280, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_66 = composableLambdaInstance(key = -2137360903, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_67 = composableLambdaInstance(key = 1152896960, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_68 = composableLambdaInstance(key = -1363596702, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_69 = composableLambdaInstance(key = 440445042, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_70 = composableLambdaInstance(key = 457063517, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * The block leaves its RowScope argument unused, so it applies no Row-only modifiers such as
     * weight or align. The scope parameter exists only so the type matches a RowScope slot.
     */
    internal val lambda_71 = composableLambdaInstance(key = -198153313, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    /**
     * If composableLambdaInstance threw while any property here was being initialized, the
     * object's class initialization would fail. The first access would raise
     * ExceptionInInitializerError, and every later access would raise NoClassDefFoundError, with
     * no retry.
     */
    internal val lambda_72 = composableLambdaInstance(key = -161299807, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_73 = composableLambdaInstance(key = 462331173, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_74 = composableLambdaInstance(key = 480757926, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_75 = composableLambdaInstance(key = 1639182209, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * For the three-parameter shape, the unchecked cast verifies only that the instance implements
     * Function3. RowScope, Composer and Int are not checked at the cast, and the block never
     * inspects them either.
     */
    internal val lambda_76 = composableLambdaInstance(key = 1070831488, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_77 = composableLambdaInstance(key = 1694462468, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_78 = composableLambdaInstance(key = 1712889221, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_79 = composableLambdaInstance(key = 1731315974, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_80 = composableLambdaInstance(key = 1053136462, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_81 = composableLambdaInstance(key = 53319048, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_82 = composableLambdaInstance(key = 624548391, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_83 = composableLambdaInstance(key = 1195777734, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_84 = composableLambdaInstance(key = -2009699539, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_85 = composableLambdaInstance(key = -867240853, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_86 = composableLambdaInstance(key = 1285450343, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_87 = composableLambdaInstance(key = 1856679686, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_88 = composableLambdaInstance(key = 448183931, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_89 = composableLambdaInstance(key = 1779376002, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_90 = composableLambdaInstance(key = -368465077, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_91 = composableLambdaInstance(key = -2036311000, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_92 = composableLambdaInstance(key = 1458517166, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * Instances live as long as the object's class stays loaded, which on Android is normally the
     * life of the process. Each one is therefore allocated once, however many screens or
     * recompositions use it.
     */
    internal val lambda_93 = composableLambdaInstance(key = 174605999, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_94 = composableLambdaInstance(key = -379404893, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_95 = composableLambdaInstance(key = 1489404247, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_96 = composableLambdaInstance(key = 1903216488, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_97 = composableLambdaInstance(key = -1620478781, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_98 = composableLambdaInstance(key = -1593030366, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_99 = composableLambdaInstance(key = -959547774, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_100 = composableLambdaInstance(key = -225801429, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_101 = composableLambdaInstance(key = 534332810, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_102 = composableLambdaInstance(key = -1366406265, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_103 = composableLambdaInstance(key = 1307181916, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_104 = composableLambdaInstance(key = -1115577635, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_105 = composableLambdaInstance(key = 1942531614, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_106 = composableLambdaInstance(key = -2113738626, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * lambda_107 takes a LazyItemScope first, so it fits the content parameter of item in a
     * LazyListScope, as used by LazyColumn and LazyRow. A lazy list composes item content only
     * while that item is laid out.
     */
    internal val lambda_107 = composableLambdaInstance(key = -498885969, tracked = false) { _: LazyItemScope, _: Composer, _: Int -> Unit } as (LazyItemScope, Composer, Int) -> Unit

    /**
     * Since a lazy list may compose an item again after it scrolls back into view, lambda_108 can
     * be invoked many times over the life of one list. Each call gets the same instance, so the
     * list sees the same content reference for the item on every pass.
     */
    internal val lambda_108 = composableLambdaInstance(key = 169260097, tracked = false) { _: LazyItemScope, _: Composer, _: Int -> Unit } as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_109 = composableLambdaInstance(key = 520522154, tracked = false) { _: LazyItemScope, _: Composer, _: Int -> Unit } as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_110 = composableLambdaInstance(key = -170381815, tracked = false) { _: LazyItemScope, _: Composer, _: Int -> Unit } as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_111 = composableLambdaInstance(key = -2004706395, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * The instance holds no per-call state, so lambda_112 can be passed to several slots at once.
     * Each invocation opens its own group under key 905355731 at its own position in the
     * composition, and those groups do not interfere.
     */
    internal val lambda_112 = composableLambdaInstance(key = 905355731, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_113 = composableLambdaInstance(key = -1648111582, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_114 = composableLambdaInstance(key = -1166011994, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_115 = composableLambdaInstance(key = -1807098137, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_116 = composableLambdaInstance(key = 488212152, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_117 = composableLambdaInstance(key = -351541868, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_118 = composableLambdaInstance(key = -1751674608, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * LazyItemScope offers sizing helpers such as fillParentMaxWidth, and this block calls none of
     * them. The same instance therefore works for items of any size and in either a vertical or a
     * horizontal lazy list.
     */
    internal val lambda_119 = composableLambdaInstance(key = 1629643010, tracked = false) { _: LazyItemScope, _: Composer, _: Int -> Unit } as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_120 = composableLambdaInstance(key = 824952107, tracked = false) { _: LazyItemScope, _: Composer, _: Int -> Unit } as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_121 = composableLambdaInstance(key = -1792991862, tracked = false) { _: LazyItemScope, _: Composer, _: Int -> Unit } as (LazyItemScope, Composer, Int) -> Unit

    /**
     * An added entry needs a new lambda_ name and its own key, and its shape must match the target
     * slot. Keep tracked = false only if its block will never be swapped through update.
     */
    internal val lambda_122 = composableLambdaInstance(key = 299230118, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_123 = composableLambdaInstance(key = 44801705, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_124 = composableLambdaInstance(key = -1909031857, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_125 = composableLambdaInstance(key = -1601600878, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_126 = composableLambdaInstance(key = 1913938030, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_127 = composableLambdaInstance(key = -2073598287, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * For example, if a parent recomposes and passes lambda_128 again, the child receives the same
     * reference it received last time. Reference equality holds, so Compose can treat that
     * argument as unchanged without looking inside it.
     */
    internal val lambda_128 = composableLambdaInstance(key = 1658450454, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_129 = composableLambdaInstance(key = 1474739119, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_130 = composableLambdaInstance(key = -1453748297, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_131 = composableLambdaInstance(key = 810473903, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_132 = composableLambdaInstance(key = -1959441396, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_133 = composableLambdaInstance(key = -1617446348, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_134 = composableLambdaInstance(key = 28089425, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_135 = composableLambdaInstance(key = 239554417, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_136 = composableLambdaInstance(key = -1018826776, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_137 = composableLambdaInstance(key = -298224938, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_138 = composableLambdaInstance(key = 1965997262, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_139 = composableLambdaInstance(key = -803918037, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_140 = composableLambdaInstance(key = 1395077776, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_141 = composableLambdaInstance(key = 1060197287, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_142 = composableLambdaInstance(key = 2040351981, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * Compose invokes these functions on the thread that applies the composition. The vals
     * themselves are immutable references, so after initialization any thread reading them gets
     * the same instance without locking.
     */
    internal val lambda_143 = composableLambdaInstance(key = 1853344485, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_144 = composableLambdaInstance(key = -1969676094, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_145 = composableLambdaInstance(key = 768707306, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_146 = composableLambdaInstance(key = -847581049, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_147 = composableLambdaInstance(key = 1652272798, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_148 = composableLambdaInstance(key = -1922574025, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_149 = composableLambdaInstance(key = 738284179, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_150 = composableLambdaInstance(key = 987373972, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_151 = composableLambdaInstance(key = -638328667, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * Invoking lambda_152 returns Unit, so the caller gets no value back. Whatever a composable
     * contributes goes through the Composer, and this block adds nothing beyond the group its
     * wrapper opens under -1463722806.
     */
    internal val lambda_152 = composableLambdaInstance(key = -1463722806, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_153 = composableLambdaInstance(key = 1646531107, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_154 = composableLambdaInstance(key = 744703170, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_155 = composableLambdaInstance(key = -1329529984, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_156 = composableLambdaInstance(key = 401475547, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_157 = composableLambdaInstance(key = 378815083, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_158 = composableLambdaInstance(key = -170654645, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_159 = composableLambdaInstance(key = -1925790588, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_160 = composableLambdaInstance(key = 677610250, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_161 = composableLambdaInstance(key = 82671721, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_162 = composableLambdaInstance(key = -1193618594, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_163 = composableLambdaInstance(key = 1141449688, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_164 = composableLambdaInstance(key = 1414379744, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_165 = composableLambdaInstance(key = 1900498467, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_166 = composableLambdaInstance(key = 738850247, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_167 = composableLambdaInstance(key = 1547068033, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * Each key is an Int literal, so it has the same value on every run and every device. This is
     * what lets the composer match this group to the one it recorded on the previous pass of the
     * same call site.
     */
    internal val lambda_168 = composableLambdaInstance(key = 1839846793, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_169 = composableLambdaInstance(key = 848504332, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_170 = composableLambdaInstance(key = -480622457, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_171 = composableLambdaInstance(key = -1662268868, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_172 = composableLambdaInstance(key = -584916550, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_173 = composableLambdaInstance(key = -30441447, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_174 = composableLambdaInstance(key = -65265796, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_175 = composableLambdaInstance(key = 926128165, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_176 = composableLambdaInstance(key = -557439717, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_177 = composableLambdaInstance(key = -1093353767, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * A run of RowScope entries starts here. Their bodies are alike, yet each is a separate
     * instance with its own key, such as -1252710366 here, so the composer gives each its own
     * group when two are composed side by side.
     */
    internal val lambda_178 = composableLambdaInstance(key = -1252710366, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_179 = composableLambdaInstance(key = 1983668583, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_180 = composableLambdaInstance(key = 1882914736, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_181 = composableLambdaInstance(key = 1507102191, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_182 = composableLambdaInstance(key = -2139769384, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_183 = composableLambdaInstance(key = -1315117070, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_184 = composableLambdaInstance(key = 288557375, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    /**
     * composableLambdaInstance takes no Composer, unlike composableLambda or
     * rememberComposableLambda. That is why it can run in a plain property initializer outside of
     * any composition.
     */
    internal val lambda_185 = composableLambdaInstance(key = 250665108, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_186 = composableLambdaInstance(key = -876475976, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_187 = composableLambdaInstance(key = 1747351319, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_188 = composableLambdaInstance(key = -1319530439, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_189 = composableLambdaInstance(key = -933668037, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_190 = composableLambdaInstance(key = -495647936, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_191 = composableLambdaInstance(key = -635346085, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_192 = composableLambdaInstance(key = 2143686178, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_193 = composableLambdaInstance(key = -704700252, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_194 = composableLambdaInstance(key = -674178199, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_195 = composableLambdaInstance(key = -1780113212, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_196 = composableLambdaInstance(key = 1390582113, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * lambda_196 and lambda_197 have the keys 1390582113 and 1390815883, which are close in value
     * but are still different Ints. The composer compares keys only for equality, so how near two
     * keys are has no effect.
     */
    internal val lambda_197 = composableLambdaInstance(key = 1390815883, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_198 = composableLambdaInstance(key = -1598031739, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_199 = composableLambdaInstance(key = 1514320470, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_200 = composableLambdaInstance(key = -524919326, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_201 = composableLambdaInstance(key = 589453819, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_202 = composableLambdaInstance(key = 1801651080, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_203 = composableLambdaInstance(key = 1851381041, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_204 = composableLambdaInstance(key = 1264759389, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_205 = composableLambdaInstance(key = -1145792395, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_206 = composableLambdaInstance(key = -42870676, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * The block of a RowScope entry such as this one emits no child into the row it receives.
     * Placing it in a Row therefore adds a group to the composition but no layout node, so it
     * takes up no space in the row.
     */
    internal val lambda_207 = composableLambdaInstance(key = -675519872, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_208 = composableLambdaInstance(key = -1352838599, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_209 = composableLambdaInstance(key = -987637747, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_210 = composableLambdaInstance(key = -1872717579, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_211 = composableLambdaInstance(key = 1264534110, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_212 = composableLambdaInstance(key = 718439649, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_213 = composableLambdaInstance(key = 1296010332, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_214 = composableLambdaInstance(key = -1119430341, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_215 = composableLambdaInstance(key = -2104375434, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * Every caller shares this single instance, so changing its block, for example to draw text,
     * would change the output at every call site at once.
     */
    internal val lambda_216 = composableLambdaInstance(key = 1840992224, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_217 = composableLambdaInstance(key = 809978265, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_218 = composableLambdaInstance(key = -2099085154, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_219 = composableLambdaInstance(key = -1757054623, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_220 = composableLambdaInstance(key = -80370294, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * lambda_221 and lambda_222 have the same type, so the compiler cannot tell them apart where
     * either is accepted. Picking the right one depends only on the name written at the call site.
     */
    internal val lambda_221 = composableLambdaInstance(key = -597268180, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_222 = composableLambdaInstance(key = 1928227502, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit

    internal val lambda_223 = composableLambdaInstance(key = -1595459022, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_224 = composableLambdaInstance(key = 1814772467, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_225 = composableLambdaInstance(key = 2123658318, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * Because the flags are never read, lambda_226(composer, 0) and lambda_226(composer, 0b110)
     * behave the same way. The flags would matter only to a block that checked them to decide
     * whether to skip work.
     */
    internal val lambda_226 = composableLambdaInstance(key = -69150770, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    internal val lambda_227 = composableLambdaInstance(key = -476691277, tracked = false) { _: Composer, _: Int -> Unit } as (Composer, Int) -> Unit

    /**
     * Like every other RowScope entry, this last entry must be passed where a RowScope receiver is
     * expected. The object declares nothing after it, so initialization is complete once this
     * property has been assigned.
     */
    internal val lambda_228 = composableLambdaInstance(key = -984996685, tracked = false) { _: RowScope, _: Composer, _: Int -> Unit } as (RowScope, Composer, Int) -> Unit
}
