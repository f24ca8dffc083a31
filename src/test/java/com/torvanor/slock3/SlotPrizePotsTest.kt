package com.torvanor.slock3

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 12's rules: the pots' payout, their state round trip and a reset. */
@RunWith(RobolectricTestRunner::class)
class SlotPrizePotsTest {
    @Test
    fun playPaysHighestPotAtItsTargetAndKeepsSurplus() {
        val slot = SlotPrizePots()
        slot.initialize(pots(pot(500, 50f, ratio = 0.5f), pot(9000, 40f, ratio = 0.5f)))

        assertEquals(9000, slot.playGame(100))
        assertEquals(50f, slot.pots!![0].currentAccumulated)
        assertEquals(-8950f, slot.pots!![1].currentAccumulated)
        assertEquals(500, slot.playGame(100))
        assertEquals(-400f, slot.pots!![0].currentAccumulated)
        assertEquals(-1, slot.playGame(100))
    }

    @Test
    fun stateRoundTripsAndResetDrawsNewTargets() {
        val slot = SlotPrizePots()
        slot.initialize(pots(pot(500, 50f, current = 12.5f), pot(9000, 400f, current = 30f)))
        val state = slot.getSerializedState()
        val copy = SlotPrizePots()
        copy.initialize(state)
        assertEquals(state, copy.getSerializedState())

        val reset = SlotPrizePots()
        reset.initialize(
            """{"MainRatio":0,"Reset":1,"Pots":[{"Prizes":[100,200],"MinRatioAccumulation":0.2,
            "MaxRatioAccumulation":0.4,"MinTargetAccumulated":1000,"MaxTargetAccumulated":2000}]}"""
        )
        val pot = reset.pots!![0]
        assertTrue(pot.targetAccumulated in 1000f..2000f)
        assertTrue(pot.targetPrize in listOf(100, 200))
        assertTrue(pot.currentAccumulated in pot.targetAccumulated * 0.2f..pot.targetAccumulated * 0.45f)
        assertEquals(1f, pot.ratioAccumulation)
    }
}
