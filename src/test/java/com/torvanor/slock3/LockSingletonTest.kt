package com.torvanor.slock3

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

fun pot(prize: Int, target: Float, current: Float = 0f, ratio: Float = 1f) =
    """{"Prizes":[$prize],"MinRatioAccumulation":$ratio,"MaxRatioAccumulation":$ratio,"RatioAccumulation":$ratio,
    "CurrentAccumulated":$current,"MinTargetAccumulated":$target,"MaxTargetAccumulated":$target,
    "TargetAccumulated":$target,"TargetPrize":$prize}"""

fun pots(vararg pot: String) = """{"MainRatio":1.0,"Reset":0,"Pots":[${pot.joinToString(",")}]}"""

/** Jobs 8 to 13: the game's calls through LockSingleton.getInstance(), after the app's own start. */
@RunWith(RobolectricTestRunner::class)
class LockSingletonTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val lock get() = LockSingleton.getInstance()
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)

    /** Drops the singleton as a process end would. */
    private fun dropInstance() =
        LockSingleton::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

    @After
    fun tearDown() = dropInstance()

    private fun savedPots() = SlotPrizePots().apply { initialize(prefs.getString("slot_prize_pots_data", null)) }

    private fun savedPot(i: Int) = savedPots().pots!![i].currentAccumulated

    /** Steps the map 30 s at a time until addEventTime clears it. */
    private fun readMap(): List<Int?> {
        val seen = mutableListOf<Int?>()
        while (!lock.isPrizeMapEmpty() && seen.size < 50) seen.add(lock.addEventTime(30000))
        return seen
    }

    @Test
    fun savedStateComesBackAfterRestart() {
        assertTrue(lock.saveCreditIn())
        lock.addCreditIn(5, true)
        lock.addChange(2, true)
        lock.addPointOut(3)
        lock.initSlotPrizePots(pots(pot(500, 1000f, current = 40f)))
        assertTrue(lock.saveSlotPrizePots())
        val potState = prefs.getString("slot_prize_pots_data", null)
        lock.addCallPoint(7000)
        lock.addCallPoint(3000)
        lock.generatePrizeMap(7000)
        lock.addEventTime(30000)

        dropInstance()
        app.onCreate()

        assertEquals(5, lock.getAccCreditIn())
        assertEquals(0, lock.getCreditIn())
        assertEquals(2, lock.getAccChange())
        assertEquals(3, lock.getPointOut())
        assertTrue(lock.saveSlotPrizePots())
        assertEquals(potState, prefs.getString("slot_prize_pots_data", null))
        assertEquals(7000, lock.getCallPoint())
        // The map's position was saved before its first step, so the restored map starts over.
        assertEquals(listOf(-1, -1, -100, -102, -1, 5000, -2, 0), readMap())
    }

    @Test
    fun countersKeepSessionAndAccumulatedApart() {
        assertEquals(4, lock.addCreditIn(4, false))
        assertEquals(0, lock.getAccCreditIn())
        assertEquals(7, lock.addCreditIn(3, true))
        assertEquals(3, lock.getAccCreditIn())
        lock.clearCreditIn()
        assertEquals(3, lock.getAccCreditIn())

        assertEquals(6, lock.addChange(6, true))
        lock.clearAccChange()
        assertEquals(6, lock.getChange())
        assertEquals(0, lock.getAccChange())

        lock.addPointOut(2)
        assertEquals(5, lock.addPointOut(3))
        assertEquals(4, lock.addAccErrorPointOut(4))
        lock.clearAccErrorPointOut()
        assertEquals(0, lock.getAccErrorPointOut())
        assertEquals(1.5f, lock.addPlayTime(1500), 0.0001f)
        assertEquals(0f, lock.clearPlayTime())
    }

    @Test
    fun playTimeRunsSlotPastThresholdOfCoinsPerHour() {
        lock.setUseCoinPerHour(3)
        lock.addCallPoint(7000)
        lock.addPlayTime(12000)
        assertTrue(lock.isPrizeMapEmpty())
        lock.addPlayTime(1)
        assertFalse(lock.isPrizeMapEmpty())

        // The threshold was taken off, so another 12 s are needed before the next run.
        lock.addCallPoint(3000)
        readMap()
        lock.addPlayTime(11998)
        assertTrue(lock.isPrizeMapEmpty())
        lock.addPlayTime(2)
        assertFalse(lock.isPrizeMapEmpty())
    }

    @Test
    fun callPointsQueueOldestFirstAndBigOnesClearBigPot() {
        lock.initSlotPrizePots(pots(pot(500, 1000f, current = 300f), pot(900, 1000f, current = 400f)))
        lock.addCallPoint(99999)
        lock.saveSlotPrizePots()
        assertEquals(400f, savedPot(1))
        lock.addCallPoint(100000)
        lock.saveSlotPrizePots()
        assertEquals(0f, savedPot(1))
        assertEquals(300f, savedPot(0))

        assertEquals(99999, lock.getCallPoint())
        assertEquals(100000, lock.getCallPoint())
        assertEquals(0, lock.getCallPoint())
    }

    @Test
    fun processSlotQueuesWinAndBuildsMapFromOldestPoint() {
        lock.initSlotPrizePots(pots(pot(27000, 50f)))
        lock.addCallPoint(7000)
        lock.processSlot()
        // While a map is loaded, the queue is left alone.
        lock.processSlot()
        assertEquals(listOf(-1, -1, -100, -102, -1, 5000, -2, 0), readMap())
        assertEquals(27000, lock.getCallPoint())
        assertEquals(0, lock.getCallPoint())
    }

    @Test
    fun prizeMapSequenceSplitsChargeIntoChunks() {
        assertTrue(lock.generatePrizeMap(7400))
        assertFalse(lock.generatePrizeMap(45000))
        assertEquals(listOf(-1, -1, -100, -102, -1, 5000, -2, 0), readMap())

        assertTrue(lock.generatePrizeMap(47000))
        assertEquals(
            listOf(-1, -1, -100, -102, -1, -110, -111, -1, -120, -121, -1, 45000, 20000, 5000, -2, 0),
            readMap()
        )
    }

    @Test
    fun eventTimeStepsEveryThirtySecondsAndFakesEventsWhileIdle() {
        lock.generatePrizeMap(7000)
        assertEquals(0, lock.addEventTime(25000))
        assertEquals(-1, lock.addEventTime(10000))
        // The 5 s left over count toward the next step.
        assertEquals(-1, lock.addEventTime(25000))
        assertEquals(listOf(-100, -102, -1, 5000, -2, 0), readMap())

        var ticks = 0
        while (lock.isPrizeMapEmpty() && ticks < 70) {
            assertEquals(0, lock.addEventTime(30000))
            ticks++
        }
        assertFalse(lock.isPrizeMapEmpty())
        val fake = readMap()
        assertEquals(listOf(-1, -1), fake.take(2))
        assertEquals(listOf(0, -2, 0), fake.takeLast(3))
    }

    @Test
    fun hourlyRateScalesWhatPotsTakeIn() {
        lock.initSlotPrizePots(pots(pot(500, 1000f)))
        lock.setHourlyRateAdjustment(50.0)
        lock.processSlot()
        assertEquals(0.5f, savedPots().mainRatio)
        assertEquals(50f, savedPot(0))
    }

    @Test
    fun prizeOutKeepsValueWhenClearedAndPointOutRetriesAfterThreeSeconds() {
        lock.setPrizeOutState(true, 5)
        assertFalse(lock.setPrizeOutState(false, 9))
        assertEquals(5, lock.getSendPrizeValue())

        assertFalse(lock.doRetryWaitPointOut())
        lock.waitPointOut(true)
        assertFalse(lock.doRetryWaitPointOut())
        Thread.sleep(3100)
        assertTrue(lock.doRetryWaitPointOut())
        lock.waitPointOut(false)
        assertFalse(lock.doRetryWaitPointOut())
    }
}
