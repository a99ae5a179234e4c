/*
 * Holds the devices screen's slot lambdas as fields of one object, so each is built when the
 * object first loads and the same instance is passed on every composition. Most fields wrap a
 * holder's INSTANCE in composableLambdaInstance with a fixed integer key and tracking off. Each
 * result is cast to the function shape of the slot it fills: the scope receiver if there is one,
 * then the Composer, then an Int of changed flags. Two fields, the disconnect icon and its confirm
 * label, are composable lambdas written inline.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

// Shared composable lambdas of the devices screen, created once and reused.
internal object `ComposableSingletons$DevicesScreenKt` {
    /**
     * The integer is the group key the Compose runtime uses for this lambda, so it must stay
     * distinct from the other keys here. False turns off tracking, since the block captures
     * nothing but a singleton. The receiver, Composer and flags pass unchanged to the holder's
     * invoke, and the cast exposes a three-argument function, the shape of a RowScope content slot
     * such as a button's.
     */
    internal var lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            926127161,
            false
        ) { it: RowScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$1`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Holder suffixes do not follow field numbers: this field calls $12 while lambda_10 calls $2,
     * so find a body through the holder a field names, not its index.
     */
    internal var lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            381254587,
            false
        ) { it: RowScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$12`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The receiver-less Function2 shape takes only the Composer and changed flags, which fits
     * slots typed as a plain composable () -> Unit.
     */
    internal var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        967546687,
        false
    ) { it: Composer?, it2: Int ->
        `ComposableSingletons$DevicesScreenKt$22`.INSTANCE.invoke(
            it,
            it2
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Same shape as lambda_3, backed by $23; lambda_3 to lambda_7 use holders $22 to $26 in order.
     */
    internal var lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        695110400,
        false
    ) { it: Composer?, it2: Int ->
        `ComposableSingletons$DevicesScreenKt$23`.INSTANCE.invoke(
            it,
            it2
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Delegates to $24 with the same forwarding.
     */
    internal var lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        422674113,
        false
    ) { it: Composer?, it2: Int ->
        `ComposableSingletons$DevicesScreenKt$24`.INSTANCE.invoke(
            it,
            it2
        )
    } as Function2<Composer, Int, Unit>

    /**
     * A negative key is an ordinary Int key and is passed like the positive ones.
     */
    internal var lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1688209361,
        false
    ) { it: Composer?, it2: Int ->
        `ComposableSingletons$DevicesScreenKt$25`.INSTANCE.invoke(
            it,
            it2
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Backed by $26, ending the run of consecutive holders.
     */
    internal var lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        625941070,
        false
    ) { it: Composer?, it2: Int ->
        `ComposableSingletons$DevicesScreenKt$26`.INSTANCE.invoke(
            it,
            it2
        )
    } as Function2<Composer, Int, Unit>

    /**
     * The only field with a ColumnScope receiver, so it fits slots that stack children vertically,
     * such as a card's body.
     */
    internal var lambda_8: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -484994968,
            false
        ) { it: ColumnScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$27`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * RowScope content backed by $28, the highest suffix used here.
     */
    internal var lambda_9: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1582121702,
            false
        ) { it: RowScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$28`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Backed by $2; from here lambda_11 to lambda_15 run through $3 to $7.
     */
    internal var lambda_10: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -2098559075,
            false
        ) { it: RowScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$2`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The LazyItemScope receiver is what a lazy list's item block takes, so the holder can use
     * item-scoped modifiers.
     */
    internal var lambda_11: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -351745087,
            false
        ) { it: LazyItemScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$3`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Second lazy-item lambda, backed by $4, with its own key.
     */
    internal var lambda_12: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            746594543,
            false
        ) { it: LazyItemScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$4`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * RowScope content backed by $5.
     */
    internal var lambda_13: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1570067675,
            false
        ) { it: RowScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$5`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * RowScope content backed by $6.
     */
    internal var lambda_14: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            992027254,
            false
        ) { it: RowScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$6`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Receiver-less, backed by $7, closing the run begun at lambda_10.
     */
    internal var lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -258558575,
        false
    ) { it: Composer?, it2: Int ->
        `ComposableSingletons$DevicesScreenKt$7`.INSTANCE.invoke(
            it,
            it2
        )
    } as Function2<Composer, Int, Unit>

    /**
     * LinkOff tinted with the theme's error colour, labelled by devices_disconnect_button; colour
     * and string are read during composition, so they follow the current theme and locale.
     */
    internal var lambda_16: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.LinkOff,
            contentDescription = stringResource(R.string.devices_disconnect_button),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * The RowScope receiver matches a Material 3 button's content slot, though the Text does not
     * use the scope.
     */
    internal var lambda_17: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.devices_disconnect_confirm))
    }

    /**
     * Backed by $10; every field is a var, so assigning here changes what every later read gets.
     */
    internal var lambda_18: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1478309810,
            false
        ) { it: RowScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$10`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Receiver-less, backed by $11.
     */
    internal var lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1848931913,
        false
    ) { it: Composer?, it2: Int ->
        `ComposableSingletons$DevicesScreenKt$11`.INSTANCE.invoke(
            it,
            it2
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Receiver-less, backed by $13.
     */
    internal var lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -653867757,
        false
    ) { it: Composer?, it2: Int ->
        `ComposableSingletons$DevicesScreenKt$13`.INSTANCE.invoke(
            it,
            it2
        )
    } as Function2<Composer, Int, Unit>

    /**
     * RowScope content backed by $14.
     */
    internal var lambda_21: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1623304489,
            false
        ) { it: RowScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$14`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * RowScope content backed by $15.
     */
    internal var lambda_22: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1561317530,
            false
        ) { it: RowScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$15`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Receiver-less, backed by $16.
     */
    internal var lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -647235861,
        false
    ) { it: Composer?, it2: Int ->
        `ComposableSingletons$DevicesScreenKt$16`.INSTANCE.invoke(
            it,
            it2
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Receiver-less, backed by $17.
     */
    internal var lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1336026183,
        false
    ) { it: Composer?, it2: Int ->
        `ComposableSingletons$DevicesScreenKt$17`.INSTANCE.invoke(
            it,
            it2
        )
    } as Function2<Composer, Int, Unit>

    /**
     * RowScope content backed by $18.
     */
    internal var lambda_25: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -364527464,
            false
        ) { it: RowScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$18`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * RowScope content backed by $19.
     */
    internal var lambda_26: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -924602009,
            false
        ) { it: RowScope, it2: Composer?, it3: Int ->
            `ComposableSingletons$DevicesScreenKt$19`.INSTANCE.invoke(
                it,
                it2,
                it3
            )
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Receiver-less, backed by $20.
     */
    internal var lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1334553516,
        false
    ) { it: Composer?, it2: Int ->
        `ComposableSingletons$DevicesScreenKt$20`.INSTANCE.invoke(
            it,
            it2
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Receiver-less, backed by $21, the last field.
     */
    internal var lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(
        283898376,
        false
    ) { it: Composer?, it2: Int ->
        `ComposableSingletons$DevicesScreenKt$21`.INSTANCE.invoke(
            it,
            it2
        )
    } as Function2<Composer, Int, Unit>
}
