/*
 * Holds one shared instance with the counters, options and prize-sequence state of a slot-style
 * prize flow, and persists part of it to SharedPreferences. load() must run first with a non-null
 * SharedPreferences; until then save() returns false and savePrizeMap() does nothing.
 * addPlayTime() turns elapsed play time into processSlot() calls, which play the prize pots, queue
 * positive results as call points and turn the oldest queued point into a prize map when none is
 * pending. addEventTime() then walks that map one position per 30 seconds of event time, and
 * schedules zero-charge maps while no map is active. Most methods lock on the instance, and
 * because the lock is reentrant, nested calls on the same thread do not block.
 */
package com.torvanor.slock3

import android.content.SharedPreferences
import android.util.Log
import java.util.Calendar
import kotlin.random.Random
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class LockSingleton private constructor() {

    val TAG = "LockSingleton"
    val isDebug: Boolean
        get() = false

    /**
     * Counts 30-second event ticks while no map is active; once it reaches mNextFakeEvent,
     * addEventTime() builds a zero-charge map. Both values are saved and restored with the prize
     * map.
     */
    private var mCurrFakeEvent: Int = 0
    private var mNextFakeEvent: Int = 0
    /**
     * Seconds of event time added by addEventTime() toward its 30-second step; kept only in
     * memory.
     */
    private var mEventTime: Float = 0F

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to threads that read it on
         * the unlocked fast path.
         */
        @Volatile
        private var _instance: LockSingleton? = null

        // 온디맨드 싱글톤 패턴 접근
        @JvmStatic
        fun getInstance(): LockSingleton {
            // 싱글톤 인스턴스가 존재하면: 바로 리턴한다
            return _instance ?: synchronized(this) {
                // 현재 인스턴스 할당 시점에서는 다른 스레드가 이 영역에 진입할 수 없다는 것이 보장되므로,
                // 멀티스레드 상황에서도 한 번만 호출됨을 보장할 수 있다
                _instance ?: LockSingleton().also { _instance = it }
            }
        }
    }

    /**
     * Null until load() receives a non-null SharedPreferences; every persistence path checks it
     * first.
     */
    private var mPref: SharedPreferences? = null

    // Data saving member
    private var mCountAccCreditIn: Int = 0
    private var mCountAccChange: Int = 0
    /**
     * Saved under "playTime" both by savePlayTime() and together with the pot state in
     * saveSlotPrizePots().
     */
    private var mPlayTime: Float = 0.0F // Second
    private var mCountPointOut: Int = 0

    // Data process
    private var mProcessTime: Float = 0.0F
    private var mToPrizeOut: Boolean = false
    /**
     * Stays null until saved pot data is found by load() or initSlotPrizePots() is called;
     * processSlot() and setHourlyRateAdjustment() then skip the pot steps.
     */
    private var mSlotPrizePots: SlotPrizePots? = null
    /**
     * Maps positions 1 up to maxMapPosition - 1 to values written by generatePrizeMap(): negative
     * codes from the generate helpers, then the charge and its chunks, then a closing -2.
     */
    private val prizeMap = mutableMapOf<Int, Int>()
    /**
     * Last position consumed by addEventTime(); 0 before the first step of a map.
     */
    private var currentMapPosition: Int = 0 // position
    /**
     * One past the key of the closing -2, and 0 when no map is active.
     */
    private var maxMapPosition: Int = 0 // position
    /**
     * FIFO queue of positive pot results waiting to become prize maps, persisted as a JSON list
     * under "call_points_data".
     */
    private val mCallPoints = arrayListOf<Int>()


    // Running option member
    private var mReady: Boolean = false
    private var mPlayingGame: Boolean = false
    private var mTimeUpdateGame: Long = 0
    private var mGameMode = FloatingViewService.GameMode.Normal
    /**
     * Drives the processSlot() interval in addPlayTime(); with 3 the interval is 3600 / 300 = 12
     * seconds.
     */
    private var mUseCoinPerHour: Int = 3
    private var mUsePoint: Boolean = false
    private var mMinutes: Int= 0

    // Pot
    private var mSendPrizeOut:Boolean = false
    /**
     * Only overwritten when setPrizeOutState() is called with true, so it keeps the last value
     * sent.
     */
    private var mSendPrizeValue: Int= 1

    // Locker member
    private var mCountCreditIn: Int = 0
    /**
     * These session counts, like mCountCreditIn, live only in memory; load() and the save helpers
     * never touch them.
     */
    private var mCountChange: Int = 0
    private var mCountAccErrorPointOut: Int = 0



    // Wait connect
    private var mWaitPointOut: Boolean = false
    /**
     * Refreshed on every waitPointOut() call, whether it turns waiting on or off.
     */
    private var mWaitPointOutTime: Long = 0

    /**
     * Counts exceptions thrown from apply() in save(); kept only in memory.
     */
    private var mCountSaveError: Int = 0

    /**
     * Returns false and leaves all state unchanged for a null preference object. Absent keys read
     * as 0, and the pots are created only when non-blank pot data is stored, so a first run leaves
     * mSlotPrizePots null.
     */
    fun load(pref: SharedPreferences?): Boolean {
        if (pref == null) {
            Log.e( TAG, "Error load(): pref is null.")
            return false
        }

        this.mPref = pref

        // Load each data
        synchronized(this) {
            this.mCountAccCreditIn = this.mPref?.getInt("creditIn", 0) ?: 0
            this.mCountAccChange = this.mPref?.getInt("change", 0) ?: 0
            this.mPlayTime = this.mPref?.getFloat("playTime", 0.0F) ?: 0.0F
            this.mCountPointOut = this.mPref?.getInt("pointOut", 0) ?: 0

            val serializedData = this.mPref?.getString("slot_prize_pots_data", null)
            if (!serializedData.isNullOrBlank()) {
                initSlotPrizePots(serializedData)
            }

            // Both loaders take the same lock again, which the reentrant monitor allows.
            loadCallPoints()
            loadPrizeMap()
        }

        return true
    }

    /**
     * Returns at once when no map JSON is stored, leaving the map and the four position counters
     * untouched. The counters are read before decoding, so they are updated even when decoding
     * then throws and the old map contents stay.
     */
    fun loadPrizeMap() {
        val json = mPref?.getString("prize_map_data", null) ?: return
        synchronized(this) {
            try {
                mCurrFakeEvent = mPref?.getInt("mCurrFakeEvent", 0) ?: 0
                mNextFakeEvent = mPref?.getInt("mNextFakeEvent", 0) ?: 0
                maxMapPosition = mPref?.getInt("maxMapPosition", 0) ?: 0
                currentMapPosition = mPref?.getInt("currentMapPosition", 0) ?: 0

                val prizeMapData = Json.decodeFromString<Map<Int, Int>>(
                    MapSerializer(Int.serializer(), Int.serializer()),
                    json
                )
                // Clearing first makes the stored map replace, not merge with, the map in memory.
                prizeMap.clear()
                prizeMap.putAll(prizeMapData)
                Log.d(TAG, "prizeMap 복구 완료: size=${prizeMap.size}")
            } catch (e: Exception) {
                Log.e(TAG, "prizeMap 역직렬화 실패: ${e.message}")
            }
        }
    }

    /**
     * A missing key or undecodable JSON leaves the current queue unchanged.
     */
    fun loadCallPoints() {
        mPref?.let { pref ->
            val json = pref.getString("call_points_data", null)
            if (json != null) {
                synchronized(this) {
                    try {
                        val list =
                            Json.decodeFromString<List<Int>>(ListSerializer(Int.serializer()), json)
                        mCallPoints.clear()
                        mCallPoints.addAll(list)
                        Log.d(TAG, "mCallPoints 복구 완료: $mCallPoints (size=${mCallPoints.size})")
                    } catch (e: Exception) {
                        Log.e(TAG, "loadCallPoints() 역직렬화 실패: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Writes each entry according to its runtime type; values of other types, null included, are
     * only logged and skipped, and the call can still return true. apply() commits to memory at
     * once and writes to disk in the background, so true only means no exception was thrown.
     */
    fun save(dataMap: Map<String, Any?>): Boolean {
        val pref = mPref
        if (pref == null) {
            Log.e(TAG, "Error save(): pref is null.")
            return false
        }

        pref.edit()?.let { editor ->
            synchronized(this) {
                for ((key, value) in dataMap) {
                    when (value) {
                        is Int -> editor.putInt(key, value)
                        is Long -> editor.putLong(key, value)
                        is Float -> editor.putFloat(key, value)
                        is String -> editor.putString(key, value)
                        is Boolean -> editor.putBoolean(key, value)
                        else -> Log.w(TAG, "save(): Unknown type for key $key")
                    }
                }
            }

            // A throwing apply() increments mCountSaveError and returns false; the values already
            // put into the editor are not retried.
            try {
                editor.apply()
            } catch (ex: Exception) {
                this.addCountSaveError()
                Log.d(TAG, "==================== Fail to save ====================")
                return false
            }

            Log.d(TAG, "==================== Complete saving ====================")
            return true
        }

        // Reached only when edit() yields null.
        return false
    }

    fun saveCreditIn(): Boolean {
        return save(mapOf("creditIn" to mCountAccCreditIn))
    }

    fun saveChange(): Boolean {
        return save(mapOf("change" to mCountAccChange))
    }

    fun savePlayTime(): Boolean {
        return save(mapOf("playTime" to mPlayTime))
    }

    fun savePointOut(): Boolean {
        return save(mapOf("pointOut" to mCountPointOut))
    }

    /**
     * Saves play time and the serialized pot state in one edit so they are stored together;
     * nothing is written when the pots are null or serialize to a blank string.
     */
    fun saveSlotPrizePots(): Boolean {
        // Save for lock class
        val serializedData = mSlotPrizePots?.getSerializedState()
        if (!serializedData.isNullOrBlank()) {
            return save(
                mapOf(
                    "playTime" to mPlayTime,
                    "slot_prize_pots_data" to serializedData
                )
            )
        }
        Log.e(TAG, "saveSlotPrizePots(): Serialized data is empty or null.")
        return false
    }

    /**
     * Returns nothing and writes silently; a missing preference object, a null editor or a
     * serialization failure all skip the save.
     */
    fun savePrizeMap() {
        val pref = mPref ?: return
        val editor = pref.edit() ?: return
        val prizeMapSerialized = try {
            Json.encodeToString(MapSerializer(Int.serializer(), Int.serializer()), prizeMap)
        } catch (e: Exception) {
            Log.e(TAG, "prizeMap 직렬화 실패: ${e.message}")
            "" // 빈 문자열 반환 시 저장 생략
        }

        if (prizeMapSerialized.isNotEmpty()) {
            synchronized(this) {
                editor.putInt("mCurrFakeEvent", mCurrFakeEvent)
                editor.putInt("mNextFakeEvent", mNextFakeEvent)
                editor.putInt("maxMapPosition", maxMapPosition)
                editor.putInt("currentMapPosition", currentMapPosition)
                editor.putString("prize_map_data", prizeMapSerialized)
            }
            // Applied after the lock is released; the put calls above are what needed the lock.
            editor.apply()
        }
    }

    /**
     * Encodes under the lock so the queue cannot change during encoding, then hands the string to
     * save() under "call_points_data".
     */
    fun saveCallPoints(): Boolean {
        // Save for lock class
        val json = synchronized(this) {
            try {
                Json.encodeToString(
                    ListSerializer(Int.serializer()),
                    mCallPoints
                )
            } catch (e: Exception) {
                Log.e(TAG, "saveCallPoints() 직렬화 실패: ${e.message}")
                "" // 실패 시 빈 문자열 반환
            }
        }

        return save(
            mapOf(
                "call_points_data" to json
            )
        )
    }

    /**
     * Converts a percentage to a fraction, so 150.0 becomes 1.5F; it has no effect while the pots
     * are null.
     */
    fun setHourlyRateAdjustment(hourlyRateAdjustment: Double) {
        mSlotPrizePots?.let { pots ->
            pots.mainRatio = (hourlyRateAdjustment / 100.0).toFloat()
        }
    }

    /**
     * Queues a positive pot result first, so that result can become a prize map in the same call
     * when the queue was empty and no map is active. While a map is active, results only wait in
     * the queue. Because only positive points are queued, getCallPoint() returning 0 means the
     * queue is empty, and no map is built.
     */
    fun processSlot() {
        synchronized(this) {
            val callPoint = mSlotPrizePots?.playGame(100)
            if (callPoint != null && callPoint > 0) {
                this.addCallPoint(callPoint)
            }
            if (isPrizeMapEmpty()) {
                val prize = this.getCallPoint()
                if (prize > 0) {
                    generatePrizeMap(prize)
                }
            }
            saveSlotPrizePots()
        }
    }


    fun isPrizeMapEmpty(): Boolean {
        synchronized(this) {
            return prizeMap.isEmpty()
        }
    }

    /**
     * Each helper writes its fixed codes at the positions right after currPos and returns the last
     * position written, so calls nest; generateTurtle(generateHelicopterMissile(2)) fills 3..5 and
     * then 6..8 and returns 8. The helpers take no lock, and generatePrizeMap() calls them while
     * holding it.
     */
    fun generateFakeHelicopter(currPos: Int): Int {
        var pos = currPos
        prizeMap[++pos] = -100;
        prizeMap[++pos] = -101;

        return pos;
    }

    fun generateHelicopterMissile(currPos: Int): Int {
        var pos = currPos
        prizeMap[++pos] = -100;
        prizeMap[++pos] = -102;
        prizeMap[++pos] = -1;

        return pos;
    }

    fun generateHelicopterSideShoot(currPos: Int): Int {
        var pos = currPos
        prizeMap[++pos] = -103;
        prizeMap[++pos] = -104;

        return pos;
    }

    fun generateTurtle(currPos: Int): Int {
        var pos = currPos
        prizeMap[++pos] = -110;
        prizeMap[++pos] = -111;
        prizeMap[++pos] = -1;

        return pos;
    }

    fun generateStingray(currPos: Int): Int {
        var pos = currPos
        prizeMap[++pos] = -120;
        prizeMap[++pos] = -121;
        prizeMap[++pos] = -1;

        return pos;
    }

    fun generateSubmarine(currPos: Int): Int {
        var pos = currPos
        prizeMap[++pos] = -130;
        prizeMap[++pos] = -131;
        prizeMap[++pos] = -132;
        prizeMap[++pos] = -1;

        return pos;
    }

    fun generateShark(currPos: Int): Int {
        var pos = currPos
        prizeMap[++pos] = -140;
        prizeMap[++pos] = -141;
        prizeMap[++pos] = -1;

        return pos;
    }

    /**
     * Closes with a 0 entry, unlike the other helpers, and returns the position of that 0.
     */
    fun generateGoldWhale(currPos: Int): Int {
        var pos = currPos
        prizeMap[++pos] = -150;
        prizeMap[++pos] = 0;

        return pos;
    }

    /**
     * Returns false without changes while a map is still active. Otherwise it builds a new map
     * starting at position 1, resets the walk to position 0 and saves it. For example, prize 12345
     * rounds to 10000, which falls in the tier up to 20000: positions 1 and 2 hold -1, 3..5 the
     * missile codes, 6..8 the turtle codes, 9 holds 10000, 10 holds -2, and maxMapPosition becomes
     * 11.
     */
    fun generatePrizeMap(prize: Int): Boolean {
        Log.d(TAG, "Generate prize map.")
        synchronized(this) {
            var charge = prize;
            var pos = 0;

            if (!isPrizeMapEmpty()) {
                return false;
            }

            prizeMap.clear();
            maxMapPosition = 0;

            // Rounds down to a multiple of 5000, so 27300 becomes 25000 and anything under 5000
            // becomes 0.
            charge = (prize / 5000) * 5000;
            prizeMap[++pos] = -1;
            prizeMap[++pos] = -1;

            // The rounded charge picks a tier, and higher tiers add more helper sequences. Inside
            // a tier, Random picks between a fuller branch with probability 0.85 and a side-shoot
            // branch, and picks whether the optional sequences appear.
            if (charge <= 0) {
                pos = if (Random.nextDouble() < 0.3) {
                    generateFakeHelicopter(pos);
                } else {
                    pos;
                }
            } else if (charge < 10000) {
                pos = generateHelicopterMissile(pos);
            } else if (charge <= 20000) {
                pos = generateTurtle(generateHelicopterMissile(pos));
            } else if (charge < 50000) {
                pos = generateStingray(generateTurtle(generateHelicopterMissile(pos)));
            } else if (charge < 100000) {
                pos = generateSubmarine(
                    if (Random.nextDouble() < 0.85) {
                        generateStingray(generateTurtle(generateHelicopterMissile(pos)));
                    } else {
                        generateHelicopterSideShoot(
                            if (Random.nextDouble() < 0.5) {
                                generateFakeHelicopter(pos);
                            } else {
                                pos;
                            }
                        )
                    }
                );
            } else if (charge < 300000) {
                if (Random.nextDouble() < 0.85) {
                    val prevPos = generateStingray(generateTurtle(generateHelicopterMissile(pos)))
                    pos = generateShark(if (Random.nextDouble() < 0.9) {
                        generateSubmarine(prevPos)
                    } else {
                        prevPos
                    })
                } else {
                    val prevPos = generateHelicopterSideShoot(
                        if (Random.nextDouble() < 0.5) {
                            generateFakeHelicopter(pos)
                        } else {
                            pos
                        }
                    )
                    pos = generateShark(if (Random.nextDouble() < 0.5) {
                        generateSubmarine(prevPos)
                    } else {
                        prevPos
                    })
                }
            } else {
                if (Random.nextDouble() < 0.85) {
                    var prevPos = generateStingray(generateTurtle(generateHelicopterMissile(pos)))
                    if (Random.nextDouble() < 0.9) {
                        if (Random.nextDouble() < 0.9) {
                            prevPos = generateSubmarine(prevPos)
                        }
                        prevPos = generateShark(prevPos)
                    }
                    pos = generateGoldWhale(prevPos)
                } else {
                    var prevPos = generateHelicopterSideShoot(
                        if (Random.nextDouble() < 0.5) {
                            generateFakeHelicopter(pos)
                        } else {
                            pos
                        }
                    )
                    if (Random.nextDouble() < 0.5) {
                        if (Random.nextDouble() < 0.5) {
                            prevPos = generateSubmarine(prevPos)
                        }
                        prevPos = generateShark(prevPos)
                    }
                    pos = generateGoldWhale(prevPos)
                }
            }

            // The full charge is written first, and the part above 20000 follows in chunks of at
            // most 20000; 45000 yields 45000, 20000, 5000, while 20000 or less yields only the
            // charge, and a zero-charge map writes a 0.
            prizeMap[++pos] = charge;
            // The remainder above the first 20000 is split into chunks of at most 20000
            charge -= 20000;
            while (charge > 0) {
                val max: Int = 20000;
                if (charge < max) {
                    prizeMap[++pos] = charge;
                    charge = 0;
                } else {
                    prizeMap[++pos] = max;
                    charge -= max;
                }
            }
            prizeMap[++pos] = -2;
            // Set one past the closing -2, so addEventTime() returns -2 on one step and resets the
            // map on the next.
            maxMapPosition = pos + 1;
            currentMapPosition = 0;

            savePrizeMap();

            return true;
        }
    }

    /**
     * Reuses an existing pots instance and re-initializes it from the given JSON, which may be
     * null.
     */
    fun initSlotPrizePots(json: String?) {
        synchronized(this) {
            if (mSlotPrizePots == null) {
                mSlotPrizePots = SlotPrizePots()
            }
            mSlotPrizePots?.initialize(json)
            Log.d(TAG, "Initialized slot prize pots.")
        }
    }

    /**
     * Persists the emptied queue right away.
     */
    fun clearCallPoint() {
        synchronized(this) {
            mCallPoints.clear()
            saveCallPoints()
        }
    }

    /**
     * Every append is persisted; a point of 100000 or more also calls clearBigPot() on the pots
     * when they exist.
     */
    fun addCallPoint(point: Int) {
        synchronized(this) {
            mCallPoints.add(point)
            if (point >= 100000) {
                mSlotPrizePots?.clearBigPot()
            }
            saveCallPoints()
        }
    }

    /**
     * Removes and returns the oldest queued point, and persists the shortened queue; returns 0 on
     * an empty queue without saving.
     */
    fun getCallPoint(): Int {
        synchronized(this) {
            if (mCallPoints.isEmpty()) {
                return 0;
            }
            val point = mCallPoints[0];
            mCallPoints.removeFirstOrNull()
            saveCallPoints();
            return point
        }
    }

    fun getCountSaveError(): Int {
        synchronized(this) {
            return mCountSaveError
        }
    }

    /**
     * Returns the incremented count.
     */
    fun addCountSaveError(): Int {
        synchronized(this) {
            mCountSaveError += 1
            return mCountSaveError
        }
    }

    fun getUseCoinPerHour(): Int {
        synchronized(this) {
            return mUseCoinPerHour
        }
    }

    /**
     * Like the other setters here, it stores the value under the lock and returns what was stored.
     */
    fun setUseCoinPerHour(useCoinPerHour: Int): Int {
        synchronized(this) {
            mUseCoinPerHour = useCoinPerHour
            return mUseCoinPerHour
        }
    }

    fun getUsePoint(): Boolean {
        synchronized(this) {
            return mUsePoint
        }
    }

    fun setUsePoint(usePoint: Boolean): Boolean {
        synchronized(this) {
            mUsePoint = usePoint
            return mUsePoint
        }
    }

    fun getMinutes(): Int {
        synchronized(this) {
            return mMinutes
        }
    }

    fun setMinutes(minutes: Int): Int {
        synchronized(this) {
            mMinutes = minutes
            return mMinutes
        }
    }

    fun isReady(): Boolean {
        synchronized(this) {
            return (mReady)
        }
    }

    fun setReady(ready: Boolean): Boolean {
        synchronized(this) {
            mReady = ready
            return mReady
        }
    }

    fun isPlayingGame(): Boolean {
        synchronized(this) {
            return mPlayingGame
        }
    }

    fun setPlayingGame(playingGame: Boolean): Boolean {
        synchronized(this) {
            mPlayingGame = playingGame
            return mPlayingGame
        }
    }

    fun getTimeUpdateGame(): Long {
        synchronized(this) {
            return mTimeUpdateGame
        }
    }

    fun setTimeUpdateGame(timeUpdateGame: Long): Long {
        synchronized(this) {
            mTimeUpdateGame = timeUpdateGame
            return mTimeUpdateGame
        }
    }

    fun getToPrizeOut(): Boolean {
        synchronized(this) {
            return mToPrizeOut
        }
    }

    fun setToPrizeOut(toPrizeOut: Boolean): Boolean {
        synchronized(this) {
            mToPrizeOut = toPrizeOut
            return mToPrizeOut
        }
    }

    fun getIsSendPrizeOut(): Boolean {
        synchronized(this) {
            return mSendPrizeOut
        }
    }

    fun getSendPrizeValue(): Int {
        synchronized(this) {
            return mSendPrizeValue
        }
    }

    /**
     * When sendPrizeOut is false, only the flag changes and the previous value is kept.
     */
    fun setPrizeOutState(sendPrizeOut: Boolean, sendPrizeValue: Int): Boolean {
        synchronized(this) {
            mSendPrizeOut = sendPrizeOut
            if (sendPrizeOut) {
                mSendPrizeValue = sendPrizeValue
            }
            return mSendPrizeOut
        }
    }

    fun getGameMode(): FloatingViewService.GameMode {
        synchronized(this) {
            return mGameMode
        }
    }

    fun setGameMode(gameMode: FloatingViewService.GameMode): FloatingViewService.GameMode {
        synchronized(this) {
            mGameMode = gameMode;
            return mGameMode
        }
    }

    /**
     * Both true and false restart the retry timer used by doRetryWaitPointOut().
     */
    fun waitPointOut(wait: Boolean): Boolean {
        synchronized(this) {
            mWaitPointOut = wait
            mWaitPointOutTime = Calendar.getInstance().getTimeInMillis()
            return mWaitPointOut
        }
    }

    fun isWaitPointOut(): Boolean {
        synchronized(this) {
            return mWaitPointOut;
        }
    }

    /**
     * True only while waiting and more than 3000 ms after the last waitPointOut() call; a call at
     * 10000 ms gives false at 13000 ms and true at 13001 ms.
     */
    fun doRetryWaitPointOut(): Boolean {
        synchronized(this) {
            return if (isWaitPointOut()) {
                val timeNow = Calendar.getInstance().getTimeInMillis()
                (timeNow - mWaitPointOutTime) > 3000
            } else {
                false
            }
        }
    }

    fun clearCreditIn(): Int {
        synchronized(this) {
            mCountCreditIn = 0
            return mCountCreditIn
        }
    }

    /**
     * Zeroes only the value in memory; the stored "creditIn" keeps its old value until the next
     * saveCreditIn().
     */
    fun clearAccCreditIn(): Int {
        synchronized(this) {
            mCountAccCreditIn = 0
            return mCountAccCreditIn
        }
    }

    /**
     * Always saves the accumulated count, even when useAcc is false, and returns the session
     * count.
     */
    fun addCreditIn(a: Int, useAcc: Boolean): Int {
        synchronized(this) {
            mCountCreditIn += a
            if (useAcc) {
                mCountAccCreditIn += a
            }
            saveCreditIn()
            return mCountCreditIn
        }
    }

    fun getCreditIn(): Int {
        synchronized(this) {
            return mCountCreditIn
        }
    }

    fun getAccCreditIn(): Int {
        synchronized(this) {
            return mCountAccCreditIn
        }
    }

    fun clearChange(): Int {
        synchronized(this) {
            mCountChange = 0
            return mCountChange
        }
    }

    /**
     * Zeroes only the value in memory; the stored "change" is overwritten on the next
     * saveChange().
     */
    fun clearAccChange(): Int {
        synchronized(this) {
            mCountAccChange = 0
            return mCountAccChange
        }
    }

    /**
     * Always saves the accumulated count, even when useAcc is false, and returns the session
     * count.
     */
    fun addChange(a: Int, useAcc: Boolean): Int {
        synchronized(this) {
            mCountChange += a
            if (useAcc) {
                mCountAccChange += a
            }
            saveChange()
            return mCountChange
        }
    }

    fun getChange(): Int {
        synchronized(this) {
            return mCountChange
        }
    }

    fun getAccChange(): Int {
        synchronized(this) {
            return mCountAccChange
        }
    }

    /**
     * Not persisted; the stored "pointOut" changes only on the next savePointOut().
     */
    fun clearPointOut(): Int {
        synchronized(this) {
            mCountPointOut = 0
            return mCountPointOut
        }
    }

    fun addPointOut(a: Int): Int {
        synchronized(this) {
            mCountPointOut += a
            savePointOut()
            return mCountPointOut
        }
    }

    fun getPointOut(): Int {
        synchronized(this) {
            return mCountPointOut
        }
    }

    fun clearAccErrorPointOut()  {
        synchronized(this) {
            mCountAccErrorPointOut = 0
        }
    }

    /**
     * Kept only in memory and returned after the increment.
     */
    fun addAccErrorPointOut(a: Int): Int {
        synchronized(this) {
            mCountAccErrorPointOut += a
            return mCountAccErrorPointOut
        }
    }

    fun getAccErrorPointOut(): Int {
        synchronized(this) {
            return mCountAccErrorPointOut
        }
    }

    /**
     * Not persisted; the next savePlayTime() or saveSlotPrizePots() writes the zero.
     */
    fun clearPlayTime(): Float {
        synchronized(this) {
            mPlayTime = 0.0F
            return mPlayTime
        }
    }

    /**
     * Takes milliseconds and adds seconds. The processSlot() interval uses integer division, 3600
     * / (mUseCoinPerHour * 100): 3 gives 12 seconds, 20 gives 1 second, and any value above 36
     * gives 0, which runs processSlot() on every call with positive time. At most one
     * processSlot() runs per call, and the rest carries over; adding 30000 ms with a 12-second
     * interval runs it once and leaves 18 seconds. A value of 0 or below disables the slot
     * processing.
     */
    fun addPlayTime(a: Long): Float {
        synchronized(this) {
            mPlayTime += (a.toFloat() / 1000.0F)
            if (mUseCoinPerHour > 0) {
                mProcessTime += (a.toFloat() / 1000.0F)
                val proc_threshold: Float = (3600 / (mUseCoinPerHour * 100)).toFloat();
                if (mProcessTime > proc_threshold) {
                    processSlot()
                    mProcessTime -= proc_threshold
                    Log.d(TAG, "Process Slot")
                }
            }
            return mPlayTime
        }
    }

    fun getPlayTime(): Float {
        synchronized(this) {
            return mPlayTime
        }
    }

    /**
     * Takes milliseconds. Each call advances at most one step, and only once 30 seconds have
     * gathered. It returns the value at the new map position, or 0 when no step is due, no map is
     * active, or the position has no key.
     */
    fun addEventTime(a: Long): Int? {
        synchronized(this) {
            val changeThreshold = 30
            var charge: Int? = 0
            mEventTime += (a.toFloat() / 1000)
            if (mEventTime >= changeThreshold) {
                // Saved before advancing, so the stored currentMapPosition is the one from before
                // this step.
                this.savePrizeMap()
                if (maxMapPosition > 0) {
                    if (prizeMap.containsKey(++currentMapPosition)) {
                        charge = prizeMap[currentMapPosition]
                    }
                    if (currentMapPosition >= maxMapPosition) {
                        prizeMap.clear()
                        maxMapPosition = 0
                        currentMapPosition = 0
                        // Restarts the zero-charge countdown after a map ends: the target is 20 to
                        // 64 ticks, and the start is random below target - 1, so the next
                        // zero-charge map comes after 2 to target ticks.
                        mNextFakeEvent = Random.nextInt(20, 65);
                        mCurrFakeEvent = Random.nextInt(mNextFakeEvent - 1);
                    }
                    Log.d(TAG, "addEventTime: [${charge}] ${currentMapPosition} / ${maxMapPosition}")
                } else {
                    if (mNextFakeEvent > 0) {
                        if (++mCurrFakeEvent >= mNextFakeEvent) {
                            // Builds a map with a zero charge and restarts the count from 0, so
                            // the following one comes after a full mNextFakeEvent ticks.
                            generatePrizeMap(0);
                            mNextFakeEvent = Random.nextInt(20, 65);
                            mCurrFakeEvent = 0;
                        }
                    } else {
                        // mNextFakeEvent is 0 when nothing was restored, so the first tick without
                        // a map only sets up the countdown.
                        mNextFakeEvent = Random.nextInt(20, 65);
                        mCurrFakeEvent = Random.nextInt(mNextFakeEvent - 1);
                    }
                    Log.d(TAG, "Fake event: ${mCurrFakeEvent} / ${mNextFakeEvent}")
                }
                // Subtracting the threshold, rather than zeroing, keeps the extra seconds toward
                // the next step.
                mEventTime -= changeThreshold
            }
            return charge
        }
    }
}
