// 本类仅用于操作脚本的功能节点
// 1、runFunction - 执行脚本功能
// 2、getChildXXXX / enterChild - 获取子节点(并进入子节点)
// 3、以上成员均直接操作 currentNode 对像
public final class LevelData extends NodeContainer
{
	// 节点的结果缓存...
	int[][] cacheArrays = new int[22][];
	
	// 只执行该 ID 的功能 (-1 = 全部)
	private static int onlyFunctionId;
	

	LevelData() {}

	// 复位节点、清除缓存
	final void reset()
	{
		// The parent reset runs first, and then the caches and the function filter are cleared.
		super.reset();
		
		// 清除节点数据
		clearCaches();
	}

	// 执行节点功能...
	final void runFunction(int functionId, boolean simulate)
	{
		// 清除缓存
		clearCaches();
		
		// The caches are cleared before the parent runs the function, so values left by an earlier
		// run cannot show through in this one. The arrays themselves are kept and only zeroed.
		super.runFunction(functionId, simulate);
	}
	
	// -------------------------------------------------------------
	// 按 ID 执行脚本功能
	// -------------------------------------------------------------
	final void executeFunction(int id, int[] arguments, boolean simulate)
	{
		// -----------------------------------
		//  Execute Function By ID
		// ------------------------------------
		switch (id)
		{
			// Most cases follow the same gate. They return when a filter is set that does not
			// match the id, and then break without effect unless simulate is true, so their state
			// changes happen only when simulate is set.
			case 0:
				// 只执行指定的功能
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				
				if( simulate == false ) {
					break;
				}
				
				Strings.selectionCount--;
				Strings.gradientPalette[ arguments[0] ] = false;
				break;
				
			case 1:
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				
				if( simulate == false ) {
					break;
				}
				
				Strings.menuCounter= arguments[0];
				break;
			
			case 2:
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				if( simulate == false ) {
					break;
				}
				
				Strings.sceneModes[ Strings.sceneIndex ] = 2;
				break;
				
				
			case 3:
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				
				if( simulate == false ) {
					break;
				}
				
				Strings.useGradient = true;
				Strings.gradientColor = arguments[0];
				break;

				
			case 4:
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				if( simulate == false ) {
					break;
				}
				
				// 添加结果标志
				Strings.finalResultFlag = true;
				break;
			
			// ---------------------------------------
			// 压入当前场景状态
			// ---------------------------------------
			case 5:
				// The query cases 5, 8, 9, 17 and 18 push a value onto OperandStack with no filter
				// or simulate check.
				OperandStack.pushInt( Strings.sceneStates[ Strings.sceneIndex ]);
				break;
			
			case 6:
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				
				if( simulate == false ) {
					break;
				}
				
				GameLogic.releaseSlot( arguments[0] );
				break;
				
			// ---------------------------------------
			// 变量累加
			// ---------------------------------------
			case 7:
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				// 直接返回 (变量未初始化)
				if( Strings.scriptVars == null ) {
					// When scriptVars is not set, this returns before the simulate check, so
					// nothing is written.
					return ;
				}
				if( simulate == false ) {
					break;
				}
				
				// 累加变量值
				Strings.scriptVars[ arguments[0] ] += arguments[1];
				break;
			
			case 8:
				OperandStack.pushInt( Strings.unitPan );
				break;
			
			case 9:
				// Pushes whether the selected item equals gradientColor, the value that case 3
				// stores.
				OperandStack.pushBoolean((Strings.selectedItem == Strings.gradientColor));
				break;
				
			case 10:
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				if( simulate == false ) {
					break;
				}
				
				Strings.unitPan = arguments[0];
				break;
			
			case 11:
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				if( simulate == false ) {
					break;
				}
				
				GameLogic.acquireSlot( arguments[0] );
				break;
			
			
			// ------------------------------------------------------------------------------------
			//  Store the numeric values of the arguments
			//
			//  The same Scripts may be run multiple times (because of this
			//  you cannot just keep the Array Reference!)
			// ------------------------------------------------------------------------------------
			case 12:
			case 15:
			case 16:
			case 21:
				// Cases 12, 15, 16 and 21 store their arguments in the cache slot of the same
				// index even when simulate is false. Only the hasShield flag for 12 depends on
				// simulate.
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				
				if( id == 12 && simulate) {
					Strings.hasShield = true;
				}
			
				if( id == 16 ) {
					Strings.arraysApplied = true;
				}
			
				
				SetCacheArray(id, arguments);
				break;
			
			// ---------------------------------------
			// 变量赋值
			// ---------------------------------------	
			case 13:
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				
				// scriptVars 可能没有初始化
				if( Strings.scriptVars == null ) 
					return ;
				
				if( simulate == false ) {
					break;
				}
				
				Strings.scriptVars[ arguments[0] ] = arguments[1];
				break;
			
			case 14:
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				
				if( simulate == false ) {
					break;
				}
				
				Strings.sceneTargets[ Strings.sceneIndex ] = arguments[0];
				break;
				
			// ---------------------------------------
			// 压入变量值
			// ---------------------------------------	
			case 17:
				OperandStack.pushInt(Strings.scriptVars[ arguments[0] ]);
				break;
				
			// ---------------------------------------
			// 压入当前选中项
			// ---------------------------------------
			case 18:
				OperandStack.pushInt(Strings.selectedItem);
				break;

			case 19:
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				
				// This case tests simulate directly instead of breaking early, with the same
				// effect.
				if( simulate ) {
					
					Strings.sceneModes[ Strings.sceneIndex ] = arguments[0];
					if( arguments[0] == 3 )
						ScriptRunner.setCounter(0, -200);
					
				}
				break;
			// ---------------------------------------
			// 设置道具状态
			// ---------------------------------------	
			case 20:
				if( onlyFunctionId != -1 && id != onlyFunctionId ) {
					return ;
				}
				
				if( simulate ) {
					
					// Writes the state column of item row arguments[0] through
					// BarDrawer.setItemState.
					BarDrawer.setItemState( arguments[0], arguments[1] );
					
				}
				break;
			
			default:				
				new StringBuffer().append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(id);
				break;
		} 
	}
	
	
	// -------------------------------------------------------------
	// Auxiliary functions
	// -------------------------------------------------------------

	// 设置缓存数据(简单)
	private void setCacheValue(int index, int value)
	{
		// 如果不匹配，则创建新的数组
		if( cacheArrays[index] == null || cacheArrays[index].length != 1 ) {
			// A slot that is missing, or is not exactly one element long, is replaced, so after
			// this call the slot is a single-element array holding value.
			cacheArrays[index] = new int[1];
		}
		
		cacheArrays[index][0] = value;
	}

	// 返回缓存数据(简单)
	final int getCacheValue(int index, int idx)
	{
		// 返回0的情况
		if( cacheArrays[index] == null || cacheArrays[index].length <= idx ) {
			// A missing slot or an index past the end reads as 0, and a stored 99 reads as -1. For
			// example, [5, 99] gives 5 at index 0 and -1 at index 1.
			return 0;
		}
		
		// 返回-1或者缓存数据
		int ret = cacheArrays[index][idx];
		if( ret == 99 ) {
			return -1;
		}
		return ret;
	}
	
	
	// 设置缓存数组
	private void SetCacheArray(int cacheIdx, int[] array)
	{
		LevelData ls = this;
		
		// 创建与数组大小相同的对象
		if( ls.cacheArrays[cacheIdx] == null ||  ls.cacheArrays[cacheIdx].length != array.length )
			ls.cacheArrays[cacheIdx] = new int[array.length];
		
		// The slot is reused when its length already matches and is replaced otherwise. The values
		// are copied, so the caller's array is not kept; a copy exception is caught and the method
		// returns.
		try {
			Strings.copyArray(array, 0, ls.cacheArrays[cacheIdx], 0, array.length);
			
		} catch(Exception ex) {
			new StringBuffer().append("SetCacheArray: ").append(ex.toString());
			return ;
		}
	}
	
	
	// 取得缓存数组
	private int[] getCacheArray(int index)
	{
		// Returns a fresh copy, so callers may change it without touching the cache. Returns null
		// when the slot was never set.
		if( cacheArrays[index] == null ) 
			return null;
		
		// 创建数组
		int[] array = new int[cacheArrays[index].length];
		try {
			Strings.copyArray( cacheArrays[index], 0, array, 0, array.length);
		} catch (Exception ex) {
			new StringBuffer().append("GetCacheArray: ").append(ex.toString());
		}
		return array;
	}

	
	// 清除缓存
	private void clearCaches()
	{	
		// 取消功能过滤
		onlyFunctionId = -1;
		
		// Zeroes the contents but keeps each array and its length; a slot that never held an array
		// stays null.
		for( int i = 0; i < cacheArrays.length; i++ ) {
					if( cacheArrays[i] != null ) {
						for( int j = 0; j < cacheArrays[i].length; j++ ) {
							cacheArrays[i][j] = 0;
						}
					}
		}
	}
	
	// 执行所有子节点，收集缓存[15]中的整数数组
	final int[] collectValues(int id)
	{
		// Runs every child twice. The first pass sums the lengths of slot 15 after each child and
		// the second copies the values, so each child must yield the same length both times, and
		// any side effects happen twice.
		if( super.currentNode != null && super.currentNode.hasChildren ) {
			// 总数
			int i = 0;
			int j, k;
			for( j = 0; j < super.currentNode.childCount; j++ ) {
				// Resetting slot 15 to a single 0 makes a child that stores nothing contribute one
				// 0. For example, one child storing [3, 4] and one storing nothing give [3, 4, 0].
				setCacheValue(15, 0);
				super.currentNode.getChild(j).execute();
				i += getCacheArray(15).length;
			}
			
			// 再次执行子节点并复制数据
			int[] array = new int[i];
			i = 0;
			for( int l = 0; l < super.currentNode.childCount; l++ ) {
				setCacheValue(15, 0);
				super.currentNode.getChild(l).execute();
				for( k = 0; k < getCacheArray(15).length; k++ ) {
					if( getCacheArray(15) != null )
						array[i++] = getCacheArray(15)[k];
					else
						array[i++] = 0;
				}
			}
			// After the children, the current node itself runs before the array is returned. The
			// result is null when there is no node or it has no children.
			super.currentNode.execute();
			return array;
		} else {
			return null;
		}
	}

	// 执行所有子节点，收集每个子节点缓存[12]的第一个值
	final int[] collectFirstValues(int id, int index)
	{
		if( super.currentNode != null && super.currentNode.hasChildren ) {
			int[] array = new int[super.currentNode.childCount];
			int j;
			int k = 0;
			for( j = 0; j < super.currentNode.childCount; j++ ) {
				// This takes a single pass. Slot 12 is reset to a single 0 before each child, so
				// each entry is the first argument the child stored with function 12, or 0 if it
				// stored nothing.
				setCacheValue(12, 0);
				super.currentNode.getChild(j).execute();
				if( getCacheArray(12) != null ) {
					array[k++] = getCacheArray(12)[0];
					continue;
				}
				array[k++] = 0;
			}

			// The current node executes last, as in collectValues.
			super.currentNode.execute();
			return array;
		} else {
			return null;
		}
	}
	
	// 获取子节点数量
	final int getChildCount()
	{
		// Gives 0 when there is no current node or the node has no children.
		if( super.currentNode != null && super.currentNode.hasChildren ) 
			return super.currentNode.childCount;
		
		return 0;
	}

	// 返回每个子节点的标志
	final boolean[] getChildStates()
	{
		if( super.currentNode != null && super.currentNode.hasChildren ) {
			boolean[] array = new boolean[super.currentNode.childCount];
			int j = 0;
			for( int k = 0; k < super.currentNode.childCount; k++ ) {
				ScriptNode lb = super.currentNode.getChild(k);				
				// Reads isEnabled of each child without executing it.
				array[j++] = lb.isEnabled();
			}

			return array;
		} else {
			return null;
		}
	}
	
	// 按索引进入子节点 (子节点成为当前节点)
	final boolean enterChild(int id)
	{
		// The index must lie within 0 to childCount - 1. On success the child becomes currentNode
		// and its enter() runs; otherwise nothing changes and false is returned.
		if( super.currentNode != null && super.currentNode.hasChildren && id >= 0 && id < super.currentNode.childCount ) {
			super.currentNode = super.currentNode.getChild(id);
			super.currentNode.enter();
			return true;
		} else {
			return false;
		}
	}
}
