/*
 * Keeps a row of progressive prize pots that every play feeds with credit and that pay out once a
 * pot's accumulated amount reaches its drawn target. The pots are loaded from JSON by
 * initialize(), and that step either restores saved values or, when Reset is set, draws fresh
 * targets and ratios and then simulates some plays. playGame() adds credit to all pots and then
 * checks them from the last index down, so at most one pot pays per call. A payout redraws that
 * pot's target and rebalances the ratios of it and every pot before it. getSerializedState()
 * writes everything back with Reset 0 so the next load restores rather than re-randomizes.
 */
package com.torvanor.slock3

import android.content.ContentValues.TAG
import android.util.Log
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import kotlin.math.min
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * pots stays null until initialize() decodes a payload that has a Pots array; mainRatio scales
 * every pot's share of each play's credit.
 */
class SlotPrizePots {
    /**
     * prizes lists the candidate payouts. The ratio fields set the pot's share of credit within
     * its bounds, and the accumulated fields track progress toward the drawn target that pays
     * targetPrize.
     */
    class SlotPrizePot {
        var prizes: IntArray? = null
        var minRatioAccumulation: Float = 0f
        var maxRatioAccumulation: Float = 0f
        var ratioAccumulation: Float = 0f
        var currentAccumulated: Float = 0f
        var minTargetAccumulated: Float = 0f
        var maxTargetAccumulated: Float = 0f
        var targetAccumulated: Float = 0f
        var targetPrize: Int = 0
    }

    var pots: Array<SlotPrizePot>? = null
    var mainRatio: Float = 0f

    /**
     * One generator serves target draws, prize picks, ratio draws, starting fill levels and the
     * number of warm-up plays.
     */
    private val random = Random()

    /**
     * Mirrors SlotPrizePot under capitalized JSON keys; any key that is absent decodes to zero or
     * null.
     */
    @Serializable
    private class PotPayload(
        @SerialName("Prizes")
        val prizes: IntArray? = null,

        @SerialName("MinRatioAccumulation")
        val minRatioAccumulation: Float = 0f,

        @SerialName("MaxRatioAccumulation")
        val maxRatioAccumulation: Float = 0f,

        @SerialName("RatioAccumulation")
        val ratioAccumulation: Float = 0f,

        @SerialName("CurrentAccumulated")
        val currentAccumulated: Float = 0f,

        @SerialName("MinTargetAccumulated")
        val minTargetAccumulated: Float = 0f,

        @SerialName("MaxTargetAccumulated")
        val maxTargetAccumulated: Float = 0f,

        @SerialName("TargetAccumulated")
        val targetAccumulated: Float = 0f,

        @SerialName("TargetPrize")
        val targetPrize: Int = 0
    )

    /**
     * MainRatio defaults to 1 when absent, and a Reset value above 0 selects the randomizing path
     * in initialize().
     */
    @Serializable
    private class JsonPayload(
        @SerialName("MainRatio")
        val mainRatio: Float = 1f,

        @SerialName("Reset")
        val reset: Int = 0,

        @SerialName("Pots")
        val pots: Array<PotPayload>? = null
    )

    fun initialize(json: String?) {
        // Null or blank input leaves the current pots and mainRatio unchanged.
        if (json.isNullOrBlank()) return

        try {
            // Extra keys in stored JSON are skipped instead of failing the decode.
            val jsonParser = Json { ignoreUnknownKeys = true }
            val root = jsonParser.decodeFromString<JsonPayload>(JsonPayload.serializer(), json)
            Log.d(TAG, "spp init 1")
            val jsonPots = root.pots ?: return
            Log.d(TAG, "spp init 2")
            this.mainRatio = root.mainRatio

            // 1. 슬롯 기계 포트 초기화
            val newPots = Array(jsonPots.size) { SlotPrizePot() }
            // Assigned before the loop so that resetRatios() and playGame() below work on the new
            // pots.
            this.pots = newPots

            val count = min(newPots.size, jsonPots.size)
            Log.d(TAG, "spp init 3")

            for (i in 0 until count) {
                newPots[i].apply {
                    prizes = jsonPots[i].prizes
                    minRatioAccumulation = jsonPots[i].minRatioAccumulation
                    maxRatioAccumulation = jsonPots[i].maxRatioAccumulation
                    minTargetAccumulated = jsonPots[i].minTargetAccumulated
                    maxTargetAccumulated = jsonPots[i].maxTargetAccumulated

                    if (root.reset > 0) {
                        // This draws a new target and prize, and play then starts 20% to 45% of
                        // the way to that target. With a target of 1000 and a draw of 0.5, the
                        // start is (0.125 + 0.2) * 1000 = 325. Ratios are not read here because
                        // resetRatios() sets them below.
                        resetNextTarget(this)
                        currentAccumulated = ((random.nextDouble() * 0.25 + 0.2) * targetAccumulated).toFloat()
                    } else {
                        ratioAccumulation = jsonPots[i].ratioAccumulation
                        currentAccumulated = jsonPots[i].currentAccumulated
                        targetAccumulated = jsonPots[i].targetAccumulated
                        targetPrize = jsonPots[i].targetPrize
                    }
                }
            }
            Log.d(TAG, "spp init 4")

            // 2. 데이터 셋업
            if (root.reset > 0) {
                // Passing the last index makes resetRatios() redraw every pot's ratio.
                resetRatios(newPots.size - 1)

                // Runs 0 to 24 plays of 10000 credit to age the pots. These can pay out and
                // rebalance just like real play, and their results are ignored.
                val simulateLoopCount = random.nextInt(25)
                for (i in 0 until simulateLoopCount) {
                    playGame(10000)
                }
            }
            Log.d(TAG, "spp init 5")
        } catch (e: Exception) {
            println("JSON 파싱 중 오류 발생: ${e.message}")
        }
    }

    /**
     * Returns the prize won, or -1 when nothing hits or there are no pots.
     */
    fun playGame(playCredit: Int): Int {
        val currentPots = pots
        Log.d(TAG, "Called play game")
        if (currentPots == null || currentPots.isEmpty()) return -1
        Log.d(TAG, "Play game")
        // 1. 먼저 모든 포트 적립
        for (i in currentPots.size - 1 downTo 0) {
            currentPots[i].apply {
                // With mainRatio 1, a ratio of 0.05 and a credit of 100, the pot grows by 5.
                currentAccumulated += mainRatio * currentPots[i].ratioAccumulation * playCredit
            }
        }

        // The first pot found at or past its target wins. Lower-index pots that also reached their
        // targets keep their balance for a later play.
        for (i in currentPots.size - 1 downTo 0) {
            val targetPrize = checkAndResetPrizePot(currentPots[i])
            if (targetPrize >= 0) {
                // Only pots 0 through i get new ratios; the pots after i keep theirs and count
                // toward the total of 1.
                resetRatios(i)
                return targetPrize
            }
        }

        // 로그 포맷은 Locale.KOREA로 고정
        val logMessage = buildString {
            append("[PlayGame Result] Credit: $playCredit | Won Prize: -1\n")
            currentPots.forEachIndexed { index, pot ->
                append(String.format(
                    Locale.KOREA,
                    " -> Pot[%d] AccumRatio: %.4f | Current: %.2f / Target: %.2f (TargetPrize: %d)\n",
                    index,
                    pot.ratioAccumulation,
                    pot.currentAccumulated,
                    pot.targetAccumulated,
                    pot.targetPrize
                ))
            }
        }
        Log.d("SlotPrizePots", logMessage.trimEnd())
        return -1
    }

    fun checkAndResetPrizePot(pot: SlotPrizePot): Int {
        if (pot.currentAccumulated >= pot.targetAccumulated) {
            val prize = pot.targetPrize
            // The paid prize, not the target, is subtracted, so any surplus carries over. With
            // current 1200, target 1000 and prize 800, 400 remains. The result is negative when
            // the prize exceeds the balance.
            pot.currentAccumulated -= prize
            resetNextTarget(pot)
            return prize
        }
        return -1
    }

    private fun resetNextTarget(prizePot: SlotPrizePot) {
        // A pot with null or empty prizes keeps its old target and prize.
        val currentPrize = prizePot.prizes ?: return
        if (currentPrize.isEmpty()) return

        // The target is drawn uniformly between the min and max target; the prize is picked
        // uniformly from prizes.
        prizePot.targetAccumulated = (prizePot.minTargetAccumulated + random.nextDouble() * (prizePot.maxTargetAccumulated - prizePot.minTargetAccumulated)).toFloat()
        prizePot.targetPrize = currentPrize[random.nextInt(currentPrize.size)]
    }

    private fun resetRatios(prizePotIndex: Int) {
        val currentPots = pots ?: return
        if (currentPots.isEmpty()) return

        // Holds the fixed sum of the ratios of pots after prizePotIndex.
        var actualRatio = 0f

        // 1. 무작위 비율 추첨
        for (i in 0..prizePotIndex) {
            currentPots[i].ratioAccumulation = (currentPots[i].minRatioAccumulation + random.nextDouble() * (currentPots[i].maxRatioAccumulation - currentPots[i].minRatioAccumulation)).toFloat()
        }

        // 2. 뒤쪽 포트 비율 합산
        for (i in prizePotIndex + 1 until currentPots.size) {
            actualRatio += currentPots[i].ratioAccumulation
        }

        // 3. 정밀한 비율 보정 (총합 1.0)
        for (iteration in 0..19) {
            var currentRatio = 0f
            for (i in 0..prizePotIndex) {
                currentRatio += currentPots[i].ratioAccumulation
            }

            val target = 1f - (currentRatio + actualRatio)
            if (abs(target) < 0.00001f) break

            var adjustableCount = 0
            for (i in 0..prizePotIndex) {
                if ((target > 0 && currentPots[i].ratioAccumulation < currentPots[i].maxRatioAccumulation) ||
                    (target < 0 && currentPots[i].ratioAccumulation > currentPots[i].minRatioAccumulation)) {
                    adjustableCount++
                }
            }

            // When no pot can move within its bounds, pot prizePotIndex takes the whole remainder,
            // even if that puts it outside its bounds.
            if (adjustableCount == 0) {
                currentPots[prizePotIndex].ratioAccumulation += target
                break
            }

            // A remainder of 0.06 over 3 movable pots adds 0.02 to each. Anything lost to clamping
            // is picked up on the next pass.
            val adjustmentPerPot = target / adjustableCount
            for (i in 0..prizePotIndex) {
                if (target > 0 && currentPots[i].ratioAccumulation < currentPots[i].maxRatioAccumulation) {
                    currentPots[i].ratioAccumulation += adjustmentPerPot
                    if (currentPots[i].ratioAccumulation > currentPots[i].maxRatioAccumulation) {
                        currentPots[i].ratioAccumulation = currentPots[i].maxRatioAccumulation
                    }
                } else if (target < 0 && currentPots[i].ratioAccumulation > currentPots[i].minRatioAccumulation) {
                    currentPots[i].ratioAccumulation += adjustmentPerPot
                    if (currentPots[i].ratioAccumulation < currentPots[i].minRatioAccumulation) {
                        currentPots[i].ratioAccumulation = currentPots[i].minRatioAccumulation
                    }
                }
            }
        }
    }

    fun getSerializedState(): String {
        val currentPots = pots ?: return ""

        // 1. 내부 포트 객체들을 PotPayload 배열로 변환 맵핑
        val savePots = Array(currentPots.size) { i ->
            PotPayload(
                prizes = currentPots[i].prizes,
                minRatioAccumulation = currentPots[i].minRatioAccumulation,
                maxRatioAccumulation = currentPots[i].maxRatioAccumulation,
                ratioAccumulation = currentPots[i].ratioAccumulation,
                currentAccumulated = currentPots[i].currentAccumulated,
                minTargetAccumulated = currentPots[i].minTargetAccumulated,
                maxTargetAccumulated = currentPots[i].maxTargetAccumulated,
                targetAccumulated = currentPots[i].targetAccumulated,
                targetPrize = currentPots[i].targetPrize
            )
        }

        // 2. 최상위 구조체에 매핑 (Reset은 0으로 저장)
        val saveState = JsonPayload(
            mainRatio = mainRatio,
            reset = 0,
            pots = savePots
        )

        try {
            return Json.encodeToString(JsonPayload.serializer(), saveState)
        } catch (e: Exception) {
            Log.e("SlotPrizePots", "직렬화 중 오류 발생: ${e.message}")
            return ""
        }
    }

    fun clearBigPot() {
        // Empties the last pot, which is the first one playGame() checks for a win.
        if (pots != null) pots!![pots!!.size - 1].currentAccumulated = 0f
    }
}
