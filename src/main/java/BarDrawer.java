/*
 * Drives the four unit panes of a menu and a turn counter, all through static fields kept in
 * Strings. setUnitAt gives a pane a unit and an animation and picks its target x from getOffset;
 * stepPositions slides each pane's x toward that target every frame and completes a locked swap;
 * updateAll advances the animations and drawPanel paints them. The turn methods move turnPosition,
 * recompute turnTarget through TurnCalculator, and endTurn snaps progress to that target. The item
 * helpers load a short table from resource 2 and keep a per-row state in column 11.
 */
import javax.microedition.lcdui.Graphics;

// 菜单单位动画与回合计数
public final class BarDrawer 
{
	//-----------------------------------------------------------
	// 更新所有动画

	// 返回所有等待中的动画是否已完成
	static final boolean updateAll() { 
		boolean all_done = true; 
		
		// 逐个动画 
		for( int i = 0; i < Strings.menuAnimations.length; i++ ) {
			
			// Slots that are null or whose sequence is -1 are neither advanced nor checked, so
			// they can never make the result false.
			if( Strings.menuAnimations[i] != null && Strings.menuAnimations[i].getSequence() != -1 ) {
				// The animation is advanced by the frame time before the finished check, so a
				// pending animation can finish and clear its flag within this same call.
				Strings.menuAnimations[i].advance( Strings.frameTime ); 
				
				// 如果在等待该动画
				if( Strings.animationPending[i] ) 
				{ 
					// A pending flag clears once its animation reports finished. The result stays
					// false while any pending animation is still running, and is true for an
					// empty list.
					if( Strings.menuAnimations[i].isFinished() )
						Strings.animationPending[i] = false; 
					else
						all_done = false;
				}
			}
		}
		
		return all_done; 
	}

	
	// ---------------------------------------------------------------
	// 按物品状态返回当前选中项的名称
	static final String getItemName(int state)
	{
		short nameId = -1;
		
		// The switch reads the state column of row state, but the name comes from the row of
		// selectedItem. A state of 1, 2, 4 or 8 picks name column 1, 2, 3 or 4; any other value
		// leaves nameId at -1 and yields the empty string.
		switch( Strings.itemTable[ state ][ 11 ] )
		{
			case 1:
				nameId = Strings.itemTable[ Strings.selectedItem ][ 1 ];
				break;
				
			case 2:
				nameId = Strings.itemTable[ Strings.selectedItem ][ 2 ];
			 	break;
			 	
			case 4:
				nameId = Strings.itemTable[ Strings.selectedItem ][ 3 ];
				break;
				
			case 8:
				nameId = Strings.itemTable[ Strings.selectedItem ][ 4 ];
				break;
		}
		
		// Empty String 
		if( nameId < 0 ) 
			return "";
		
		return ScriptNode.getText( nameId );
	}

	// 读取物品表
	static final void loadItemTable() 
	{
		// 读取临时项...
		short[][] itemTemp;
		// Each row read here must hold at least 11 entries, since columns 0 to 10 are copied one
		// by one.
		itemTemp = (short[][])Strings.readObject( 2 );
		
		// 创建列表...
		Strings.itemTable = new short[ itemTemp.length ][];
		
		// 复制 0..10 列，第 11 列为状态
		for( int i = 0; i < Strings.itemTable.length; i++ ) {
			
			// Rows are widened to 12 so that column 11 can hold the state without disturbing the
			// loaded data; setItemState, countItems and clearItemStates all work on that column.
			Strings.itemTable[i] = new short[12];
			
			Strings.itemTable[i][0] = itemTemp[i][0];
			Strings.itemTable[i][1] = itemTemp[i][1];
			Strings.itemTable[i][2] = itemTemp[i][2];
			Strings.itemTable[i][3] = itemTemp[i][3];
			Strings.itemTable[i][4] = itemTemp[i][4];
			Strings.itemTable[i][5] = itemTemp[i][5];
			Strings.itemTable[i][6] = itemTemp[i][6];
			Strings.itemTable[i][7] = itemTemp[i][7];
			Strings.itemTable[i][8] = itemTemp[i][8];
			Strings.itemTable[i][9] = itemTemp[i][9];
			Strings.itemTable[i][10] = itemTemp[i][10];
			Strings.itemTable[i][ 11 ] = 0;  // 状态 
		}
	}	

	//--------------[Turns]---------------------
	
	// 在指定位置设置单位并创建动画
	static final void setUnitAt(int unitId, int index)
	{
		// 选中位置的单位切换?
		if( index == Strings.selectedMenu && unitId != Strings.menuIds[index] )
			Strings.menuLocked = true;
		
		// 存储单位 
		Strings.menuIds[ index ] = unitId; 
		
		// 创建动画
		Strings.menuAnimations[ index ] = new Animation( Strings.sprites2[ unitId + 3 ], 0, 0 );		
		Strings.menuAnimations[ index ].setSequence( 0, -1 );

		// With the flag cleared, updateAll does not wait on the new animation until a caller sets
		// the flag again.
		Strings.animationPending[ index ] = false;
		
		// 计算目标位置
		boolean isOpen = ( index == Strings.selectedMenu ) ? true : false; 
		// While a swap is locked, the selected pane gets its closed offset first, and
		// stepPositions brings in the waiting unit once the pane arrives there. For example, a
		// locked pane 2 gets 208 instead of 96.
		if( isOpen && Strings.menuLocked == false ) {
			
			Strings.menuStates[ index ] = getOffset( index, true ); 
			
		} else {
			
			Strings.menuStates[ index ] = getOffset( index, false ); 
		}
	}
	
	/**
	 * True while turnPosition is below 4, so 3 gives true and 4 gives false.
	 */
	static final boolean isLowTurn() {
	
		if( Strings.turnPosition < 4 )
			return true;
		else
			return false;
	}
	
	// 向目标位置移动
	// 返回是否全部到达
	static final boolean stepPositions()
	{
		boolean all_done = true;
		
		for( int i = 0; i < Strings.menuIds.length; i++ ) {
			
			// Panes whose id is -1 are empty and are skipped, so they never hold the result false.
			if( Strings.menuIds[i] > -1 ) {
				
				if( Strings.menuPositions[i] != Strings.menuStates[i] ) {
					
					all_done = false;
					
					if( Strings.menuPositions[i] < Strings.menuStates[i] ) { 
						
						// The step is 500 passed through toFixed, multiplyFixed with frameTime and
						// then fromFixed. The ternary clamps the move to the target so a pane
						// cannot overshoot: at x 20 heading to 32 with a step of 16, it lands on
						// 32 rather than 36.
						Strings.menuPositions[i] = Strings.menuStates[i] < Strings.menuPositions[i] + Strings.fromFixed( ScriptNode.multiplyFixed( Strings.toFixed( 500 ), // Speed scale 
								   			                                                 Strings.frameTime )) ? 
								   	   Strings.menuStates[i] : 
								   		   Strings.menuPositions[i] + Strings.fromFixed( ScriptNode.multiplyFixed( Strings.toFixed( 500 ), // Speed scale 
								   			                            Strings.frameTime ));
					} else {
						
						// This is the same clamp in the leftward direction, so a pane moving down
						// stops exactly on its target.
						Strings.menuPositions[i] = Strings.menuStates[i] > Strings.menuPositions[i] - Strings.fromFixed( ScriptNode.multiplyFixed( Strings.toFixed( 500 ), // Speed scale 
								   			                                                       Strings.frameTime )) ? 
								   	   Strings.menuStates[i] : 
								   		   Strings.menuPositions[i] - Strings.fromFixed( ScriptNode.multiplyFixed( Strings.toFixed( 500 ), // Speed scale 
								   			                                  Strings.frameTime ));
					}
				} else if( i == Strings.selectedMenu && Strings.menuLocked ) {
			
					// 锁定移动完成，换入等待的单位
					setUnitAt( Strings.pendingUnitId, i ); 
					
					Strings.pendingUnitId = -1;
					all_done = false;
					// The lock is cleared only after setUnitAt has run, so that call still saw the
					// lock and gave a closed target. The open offset set next then slides the new
					// unit in, and all_done stays false so the caller keeps stepping.
					Strings.menuLocked = false;
					
					Strings.menuStates[i] = ( getOffset( i, true ));
				}
			}
		}
		return all_done;
	}
	
	
	// 按模式选择颜色填充矩形
	static final void fillColoredRect(int x, int y, int w, int h, 
		                                      int color1, 
		                                      int color2)
	{
		// highlightMode picks color1; otherwise color2 is used.
		Strings.graphics.setColor( Strings.highlightMode ? color1 : color2 );
		Strings.graphics.fillRect( x, y, w, h );
	}

	static final void spendTurn() 
	{
		// Moves turnPosition back by 4 when turnStep exceeds 3, otherwise by 3. It then restarts
		// progress, recomputes the target from the new position and ends the turn at once.
		if (Strings.turnStep > 3) {
			Strings.turnPosition -= 4;
		} else {
			Strings.turnPosition -= 3;
		}

		Strings.turnProgress = 0;
		Strings.turnTarget = (computeTurnValue());
		//	回合自动结束。
		endTurn();
	}

	// 设置物品状态
	static final void setItemState(int index, int state) {
		// Column 11 holds the state, and the int argument is narrowed to short when stored.
		Strings.itemTable[ index ][ 11 ] = (short)state;  // 状态 
	}

	/**
	 * Gives the pane's target x. Panes 0 and 1 get 32 when open and -80 when closed; panes 2 and 3
	 * get 96 when open and 208 when closed; any other index gets 0.
	 */
	static final int getOffset(int index, boolean astype) { 
		
		int value = 0; 
		
		switch( index ) {
			case 0:  value = ( astype ? 32 : -80 );  break;
			case 1:  value = ( astype ? 32 : -80 );  break;
			case 2:  value = ( astype ? 96 : 208 ); break;
			case 3:  value = ( astype ? 96 : 208 ); break;
		}
		
		return value; 
	}

	static int computeTurnValue() 
	{ 
		return TurnCalculator.calculate( Strings.turnTable,
		                                  Strings.turnPosition,
		                                  Strings.turnStep);
	}

	
	/**
	 * Painting happens inside a clip that starts at y 21 and is 139 high. Pane 1 is painted before
	 * pane 0, so pane 0 lands over it, and then panes 2 and 3 follow. The full-screen clip is
	 * restored afterwards.
	 */
	static final void drawPanel()  {
		
		// 限制绘制区域
		Strings.setClip( 0, 21, Strings.getScreenWidth(), 139 );
		
		applyAnimation(1);
		applyAnimation(0);
		applyAnimation(2);
		applyAnimation(3);
		
		// 恢复全屏绘制区域
		Strings.setClip( 0, 0, Strings.getScreenWidth(), Strings.getScreenHeight() );
	}
	
	
	/**
	 * Gives the units owed at the current position. With turnLimit above 3 it is turnPosition / 4
	 * + 1, so position 9 gives 3; otherwise it is 1.
	 */
	private static int computeUnit() {
		
		if( Strings.turnLimit > 3 ) 
			return ( Strings.turnPosition / 4 + 1 ); 
		else 
			return 1;
	}
	
	/**
	 * True once progress equals the target, which endTurn forces.
	 */
	static final boolean isTurnDone() { 
		
		if( Strings.turnProgress == Strings.turnTarget )
			return true;
		else
			return false;
	}
	
	
	static final void setDrawColor(int color) 
	{
		Strings.graphics.setColor( color );
	}
	
	
	
	/**
	 * Clears script flags with argument 4 and drops the references to the turn data and the turn
	 * table.
	 */
	static final void clearResources()
	{
		ScriptRunner.clearFlags(4);
		
		Strings.turnData = null;
		Strings.turnTable = null;		
	}

	/**
	 * True when four or fewer positions remain. For example, limit 20 with position 16 gives true,
	 * and position 15 gives false.
	 */
	static final boolean isNearEnd() 
	{
		if( Strings.turnLimit - Strings.turnPosition <= 4 )
			return true;
		else
			return false;
	}
	
	// 填充矩形
	static final void fillRect(Graphics g, int x, int y, int w, int h) {
		
		g.fillRect( x, y, w, h );
	}

	// 统计指定类别(128 = 任何类别)中状态为 1 的物品数量
	static final int countItems(int category, int state) {
                
		int count = 0; 
		
		for( int i = 0; i < Strings.itemTable.length; i++ ) {
			
			// 如果类型有效 OR 任何类型 
			if( category == 128 || Strings.itemTable[i][5] == category ) {
				if( Strings.itemTable[i][ 11 ] == 1 )
					count++; 
			}
		}
		
		return count; 
	}
	

	// 绘制一个位置的单位动画
	private static final void applyAnimation(int paneIndex)
	{
		// Empty panes, with id -1, are not drawn.
		if( Strings.menuIds[ paneIndex ] == -1 ) return;
		
		// 左侧位置需要翻转
		int boardlength = 0; 
		switch( paneIndex ) {
			case 0:  boardlength = 1; break; 
			case 1:  boardlength = 1; break; 
			case 2:  boardlength = 0; break; 
			case 3:  boardlength = 0;  break; 
		} 
		
		int panePos = 0;
		
		switch( paneIndex ) {
			case 0:  panePos = 139; break; 
			case 1:  panePos = 139; break; 
			case 2:  panePos = 139; break; 
			case 3:  panePos = 139; break; 
		} 
		
		
		// Only panes 0 and 1 get transform 2. All four panes share y 139 and take their x from
		// menuPositions.
		if( ( boardlength & 1 ) != 0 )  
			Strings.menuAnimations[ paneIndex ].setTransform( 2 );
		
		// ----------------------------------------
		// Subsequently Paint
		// ----------------------------------------
		Strings.menuAnimations[ paneIndex ].setPosition( Strings.menuPositions[ paneIndex ],
							                 panePos );  
		
		Strings.menuAnimations[ paneIndex ].drawDefault();
	}

	
	// 清除所有物品状态
	static final void clearItemStates() {
		
		// Resets every row's state column to 0, the same value loadItemTable writes on load.
		for( int i = 0; i < Strings.itemTable.length; i++ ) {
			
			Strings.itemTable[i][ 11 ] = 0;
		}
	}
	
	/**
	 * True only for 0 and 1, the same two indices that getOffset and applyAnimation group
	 * together.
	 */
	static final boolean isFirstPair( int value )
	{
		switch( value ) 
		{
			case 0:
			case 1:
				return true;
			
			default:
				return false;
		}
	}

	
	static final void nextTurn() {
		
		// Advances by turnStep and restarts progress toward the recomputed target. If turnUnits
		// already covers computeUnit at the new position, the turn ends straight away: turnUnits 2
		// at position 4 with turnLimit 8 gives a computeUnit of 2 and ends it.
		Strings.turnPosition += Strings.turnStep;
		
		Strings.turnProgress = 0;
		Strings.turnTarget = (computeTurnValue());
		
		if( Strings.turnUnits >= computeUnit() ) {
			
			//	回合自动结束。
			endTurn();
		}
	}
	
	
	static final void endTurn() {
		
		// Snapping progress to the target makes isTurnDone true. turnUnits is only raised here,
		// never lowered.
		Strings.turnProgress = Strings.turnTarget; 
		
		if( Strings.turnUnits < computeUnit() )
			Strings.turnUnits = computeUnit();
	}
	
	static final boolean isModeOne() {
	
		if( Strings.gameMode == 1 ) return true; 
		else                  return false;
	}
	
}
