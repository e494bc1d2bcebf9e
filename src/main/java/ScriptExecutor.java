/**
 * Executes dialog script functions and keeps a cache of the argument
 * arrays passed to them.
 */
public final class ScriptExecutor extends Navigator {

    /**
     * One cached argument array per function id, indexed 0 to 34 by the level given to
     * onUnhandledFunction. Arrays are reused in place when their length already matches.
     */
    int[][] cacheArrays = new int[35][];
    /**
     * At -1 every function acts. Otherwise each guarded case in onUnhandledFunction returns early
     * for any other id, so child nodes can be run just to capture what one function receives. The
     * field is static, so all instances share it.
     */
    private static int activeFunction;

    ScriptExecutor() {
    }

    /**
     * The cache is cleared after the base reset, so no zeroed array or function filter from before
     * survives it.
     */
    final void reset() {
        super.reset();
        this.clearCache();
    }

    /**
     * Clearing before the base selection means the selected node runs with zeroed cache arrays and
     * no function filter.
     */
    final void select(int level, boolean bool) {
        this.clearCache();
        super.select(level, bool);
    }

    /**
     * level is the function id, data holds its arguments, and bool gates most effects on game
     * state. Ids 12, 15, 16, 26 and 27 only push a value to ScriptStack, and 33 sets the boss
     * fields. None of these six checks activeFunction, so they run even while another id is being
     * collected.
     */
    final void onUnhandledFunction(int level, int[] data, boolean bool) {

        switch (level) {
            case 0: {
                // This is the same filter as in every guarded case: while another id is being
                // collected, the call does nothing.
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.pendingCount--;
                    // Frees slot data[0] and lowers the pending count by one.
                    GameCore.activeSlots[data[0]] = false;
                }
                break;
            }
            case 1: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.flagH = true;
                    GameCore.activeColors = data[0];
                }
                break;
            }
            case 2: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                break;
            }
            case 3:
            case 25:
            case 34: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                // Only id 3 needs bool. Ids 25 and 34 raise their flags even when bool is false,
                // and all three then cache data.
                if (level == 3 && bool) {
                    GameCore.flagE = true;
                }
                if (level == 25) {
                    GameCore.flagF = true;
                }
                if (level == 34) {
                    GameCore.flagG = true;
                }
                this.setCacheArray(level, data);
                break;
            }
            case 4: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.pendingArg = data[0];
                }
                break;
            }
            case 5: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.vibrate(data[0]);
                }
                break;
            }
            case 6: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.cooldowns[GameCore.currentSlot] = 2;
                }
                break;
            }
            case 7: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.flagJ = true;
                    GameCore.activeColors = data[0];
                }
                break;
            }
            case 8: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    // Any exception raised while playing clip data[0] is caught here, so a sound
                    // failure does not stop the script.
                    try {
                        if (!SoundManager.playClip(data[0])) {
                            new StringBuffer().append("playSound : ").append(data[1]);
                        }
                    } catch (Exception e) {
                        new StringBuffer().append("ExecuteFunction[DIA_COMMANDS.PLAYSOUND]-> ").append(e.toString());
                    }
                }
                break;
            }
            case 9: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (!bool) {
                    break;
                }
                break;
            }
            case 10: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.addOwned(data[0]);
                }
                break;
            }
            case 11: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                int index;
                // The cell is written only when findSlot returns an index above -1.
                if (bool && (index = GameCore.findSlot(data[0])) > -1) {
                    GameCore.cellStates[index] = data[1];
                }
                break;
            }
            case 12: {
                // Query ids push their answer without the filter check, so scripts can still read
                // values while another id is being collected.
                ScriptStack.pushInt(GameCore.animSequence[GameCore.currentSlot]);
                break;
            }
            case 13: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.removeOwned(data[0]);
                }
                break;
            }
            case 14: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                // Adds data[1] to entry data[0]; the whole case is skipped while byteD is null.
                if (GameCore.byteD == null) {
                    break;
                }
                if (bool) {
                    GameCore.byteD[data[0]] += data[1];
                }
                break;
            }
            case 15: {
                ScriptStack.pushInt(GameCore.pendingArg);
                break;
            }
            case 16: {
                // Pushes true when selectedId equals activeColors, which ids 1 and 7 set.
                ScriptStack.pushBool(GameCore.selectedId == GameCore.activeColors);
                break;
            }
            case 17: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.difficulty6 = data[0];
                }
                break;
            }
            case 18: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.booleanA = true;
                }
                break;
            }
            case 19: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                break;
            }
            case 20: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                // Caches before the bool check, so a collection pass sees the delta even when it
                // is not applied. The result is clamped to 0 to 100: 95 plus 10 gives 100, and 3
                // plus -8 gives 0.
                this.setCacheArray(level, data);
                if (bool) {
                    GameCore.animSequence[GameCore.currentSlot] += data[0];
                    GameCore.animSequence[GameCore.currentSlot] = ((GameCore.animSequence[GameCore.currentSlot] < 0) ? 0 : ((GameCore.animSequence[GameCore.currentSlot] > 100) ? 100 : GameCore.animSequence[GameCore.currentSlot]));
                }
                break;
            }
            case 21: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    // The value is set and then clamped to 0 to 100, so 140 becomes 100 and -5
                    // becomes 0.
                    GameCore.animSequence[GameCore.currentSlot] = data[0];
                    GameCore.animSequence[GameCore.currentSlot] = ((GameCore.animSequence[GameCore.currentSlot] < 0) ? 0 : ((GameCore.animSequence[GameCore.currentSlot] > 100) ? 100 : GameCore.animSequence[GameCore.currentSlot]));
                }
                break;
            }
            case 22: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (GameCore.byteD == null) {
                    break;
                }
                if (bool) {
                    GameCore.byteD[data[0]] = data[1];
                }
                break;
            }
            case 23: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.ammoCounts[GameCore.currentSlot] = data[0];
                }
                break;
            }
            case 24: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                // Only caches. This is the id that collectAllValues filters on.
                this.setCacheArray(level, data);
                break;
            }
            case 26: {
                // Pushes 0 when byteD is null instead of indexing into it.
                ScriptStack.pushInt((GameCore.byteD == null) ? 0 : GameCore.byteD[data[0]]);
                break;
            }
            case 27: {
                ScriptStack.pushInt(GameCore.selectedId);
                break;
            }
            case 28: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.screenId = data[0];
                }
                break;
            }
            case 29: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.cooldowns[GameCore.currentSlot] = data[0];
                    if (data[0] == 3) {
                        break;
                    }
                }
                break;
            }
            case 30: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    GameCore.setSpriteFlag(data[0], data[1]);
                }
                break;
            }
            case 31: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    try {
                        SoundManager.stop(0);
                    } catch (Exception e2) {
                        new StringBuffer().append("ExecuteFunction[DIA_COMMANDS.STOPSOUND]-> ").append(e2.toString());
                    }
                }
                break;
            }
            case 32: {
                if (ScriptExecutor.activeFunction != -1 && level != ScriptExecutor.activeFunction) {
                    return;
                }
                if (bool) {
                    // Starts dialog sequence 8 when switching on and sequence 10 when switching
                    // off. Each runs only if flagK actually changes, so repeated calls do nothing.
                    final boolean enable = data[0] == 1;
                    if (enable && !GameCore.flagK) {
                        GameCore.dialogB.start(8, 1);
                        GameCore.flagK = true;
                        break;
                    }
                    if (!enable && GameCore.flagK) {
                        GameCore.dialogB.start(10, 1);
                        GameCore.flagK = false;
                    }
                    break;
                }
                break;
            }
            case 33: {
                // This case has no filter check, so it runs during any collection pass.
                if (bool) {
                    GameCore.bossSpriteIndex = data[0];
                    // 99 stands for "no argument"
                    if ((GameCore.bossAnimFrame = data[1]) == 99) {
                        GameCore.bossAnimFrame = -1;
                    }
                    break;
                }
                break;
            }
            default: {
                new StringBuffer().append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(level);
                break;
            }
        }
    }

    private void setCacheValue(final int functionId, final int value) {
        // Reuses the array only when its length is already 1; any other length is replaced. After
        // this call, getCacheArray returns exactly one element.
        if (this.cacheArrays[functionId] == null || this.cacheArrays[functionId].length != 1) {
            this.cacheArrays[functionId] = new int[1];
        }
        this.cacheArrays[functionId][0] = value;
    }

    private void setCacheArray(final int functionId, final int[] src) {
        // Reallocates on any length mismatch, so the cached copy always ends up with src's length.
        if (this.cacheArrays[functionId] == null || this.cacheArrays[functionId].length != src.length) {
            this.cacheArrays[functionId] = new int[src.length];
        }
        try {
            GameCore.copyArray(src, 0, this.cacheArrays[functionId], 0, src.length);
        } catch (Exception e) {
            new StringBuffer().append("SetCacheArray: ").append(e.toString());
        }
    }

    final int getCacheValue(final int functionId, final int position) {
        // Returns 0 for an id that was never cached or a position past the cached length.
        if (this.cacheArrays[functionId] == null || this.cacheArrays[functionId].length <= position) {
            return 0;
        }
        final int value = this.cacheArrays[functionId][position];
        // 99 is stored for -1
        if (value == 99) {
            return -1;
        }
        return value;
    }

    /**
     * Returns a fresh copy, or null if the id was never cached. Because clearCache keeps arrays
     * allocated, a cleared id returns zeros rather than null.
     */
    private int[] getCacheArray(final int functionId) {
        if (this.cacheArrays[functionId] == null) {
            return null;
        }
        final int[] dst = new int[this.cacheArrays[functionId].length];
        try {
            GameCore.copyArray(this.cacheArrays[functionId], 0, dst, 0, dst.length);
        } catch (Exception e) {
            new StringBuffer().append("GetCacheArray: ").append(e.toString());
        }
        return dst;
    }

    /**
     * Zeroes each cached array in place, keeping its length, and lifts the function filter.
     */
    private void clearCache() {
        ScriptExecutor.activeFunction = -1;
        for (int i = 0; i < this.cacheArrays.length; ++i) {
            if (this.cacheArrays[i] != null) {
                for (int j = 0; j < this.cacheArrays[i].length; ++j) {
                    this.cacheArrays[i][j] = 0;
                }
            }
        }
    }

    /**
     * Each child runs twice: once to size the result, once to copy; only function 24 acts while
     * they run. Slot 24 is reset to a single 0 before every run, so a child that
     * caches nothing still contributes one zero. E.g. children caching [5,6], nothing and [7] give
     * total 4 and [5,6,0,7].
     */
    final int[] collectAllValues(final int functionId) {
        if (this.current == null || !this.current.loaded) {
            return null;
        }
        int total = 0;
        // With the filter on id 24, children only fill the cache while every other guarded effect
        // is suppressed.
        ScriptExecutor.activeFunction = 24;
        for (int i = 0; i < this.current.validCount; ++i) {
            this.setCacheValue(24, 0);
            this.current.entryAt(i).reload();
            total += this.getCacheArray(24).length;
        }
        final int[] array = new int[total];
        int pos = 0;
        // The result was sized by the first pass, so this pass must cache the same lengths per
        // child; pos then runs through the array in child order.
        for (int j = 0; j < this.current.validCount; ++j) {
            this.setCacheValue(24, 0);
            this.current.entryAt(j).reload();
            for (int k = 0; k < this.getCacheArray(24).length; ++k) {
                if (this.getCacheArray(24) != null) {
                    array[pos++] = this.getCacheArray(24)[k];
                } else {
                    array[pos++] = 0;
                }
            }
        }
        // Lifts the filter and runs the current node again with every function active after its
        // children were run.
        ScriptExecutor.activeFunction = -1;
        this.current.reload();
        return array;
    }

    /**
     * Yields one value per child: the first element cached under functionId, or 0 if the child
     * cached nothing; only functionId acts while the children run. The current node runs once at
     * the end.
     */
    final int[] collectValuesFor(final int functionId, final int unused) {
        if (this.current == null || !this.current.loaded) {
            return null;
        }
        // One slot per valid child, in child order.
        final int[] array = new int[this.current.validCount];
        int pos = 0;
        ScriptExecutor.activeFunction = functionId;
        for (int i = 0; i < this.current.validCount; ++i) {
            // Seeding a single 0 means a child that never calls functionId reports 0.
            this.setCacheValue(functionId, 0);
            this.current.entryAt(i).reload();
            if (this.getCacheArray(functionId) != null) {
                array[pos++] = this.getCacheArray(functionId)[0];
            } else {
                array[pos++] = 0;
            }
        }
        ScriptExecutor.activeFunction = -1;
        this.current.reload();
        return array;
    }

    /**
     * Reports 0 when no node is loaded.
     */
    final int getCount() {
        if (this.current == null || !this.current.loaded) {
            return 0;
        }
        return this.current.validCount;
    }

    /**
     * Reads isFinished from each child without reloading it and without setting any function
     * filter.
     */
    final boolean[] collectFlags() {
        if (this.current == null || !this.current.loaded) {
            return null;
        }
        final boolean[] array = new boolean[this.current.validCount];
        int pos = 0;
        for (int i = 0; i < this.current.validCount; ++i) {
            final ItemList node = this.current.entryAt(i);
            array[pos++] = node.isFinished();
        }
        return array;
    }

    /**
     * A missing or unloaded node, or an index outside 0 to validCount - 1, returns false and
     * leaves current unchanged. On success the child becomes current and is reloaded.
     */
    final boolean enterChild(final int index) {
        if (this.current == null || !this.current.loaded || index < 0 || index >= this.current.validCount) {
            return false;
        }
        this.current = this.current.entryAt(index);
        this.current.reload();
        return true;
    }
}
