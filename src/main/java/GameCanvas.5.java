import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements
		CommandListener, Runnable {
	Random random=new Random();         // 随机数
	private Graphics graphics = null;
	//图层
	static Image[] GC_IMG = new Image[91];
	static byte LAYER_OFFSET_X = 0;
	static byte LAYER_OFFSET_Y = 0;
	static byte screen_mode;
	static byte currentTag = 0;
	static byte[] eventFlags = new byte[60];

	//战斗中的主角和敌人, 下标 5 为玩家
	static int[] actor_x = new int[6];
	static int[] actor_y = new int[6];
	static byte[] actor_type = new byte[6];
	static byte[] actorDir = new byte[6];
	static byte[] ChrActStatus = new byte[6]; // 0,1 行走 2,3 攻击 4 被击 5 死亡
	static byte[] actor_alive = new byte[6];
	static byte[] actionStatus = new byte[6]; // 1 表示正在攻击
	static int[] act_counter = new int[6];
	static int[] actor_speed = new int[6];
	static int[][] actHitStatus = new int[2][6];
	static int[][] actHitVolue = new int[2][6];
	static int[] actor_range = new int[6]; //攻击范围
	static int[] actor_hp = new int[6]; //体力
	static int[] actor_max_hp = new int[6]; //体力上限
	static int[] actor_atk = new int[6]; //攻击力
	static int[] actor_def = new int[6]; //防御(减伤比)
	static int[] actor_def_base = new int[6]; //防御(减伤比)
	static int[] actor_dodge = new int[6]; //闪避率
	static byte[] mdef_count = new byte[6]; //恢复计数器
	static byte bar_x = 111;
	static byte blink_count = 0;
	static int atk_up_rate;
	static byte[] draw_order = new byte[6]; //按 y 坐标排序的绘制顺序
	static int player_sp; // 精力
	static int player_max_sp; // 精力上限
	static byte chr_level;
	static int exp_points;
	static byte next_status;
	static byte battle_win = 0;
	static byte room_x;
	static byte room_y;
	static byte chapter;
	static boolean enemy_left;
	static byte ally_mode;
	static int kill_count;
	static int[] level_digits = new int[3];
	static byte[] quest_flags1 = new byte[14];
	static byte[] quest_flags2 = new byte[13];
	static byte[] quest_flags3 = new byte[13];
	static byte talk_mode;
	static byte[] room_flags = new byte[49];
	// 攻击判定框的三个角: 左上, 右上, 左下
	int[] box_left = new int[2];
	int[] box_right = new int[2];
	int[] box_bottom = new int[2];
	static int status_y;
	static int[][] tile_grid = new int[10][11];
	static byte event_flag = 0;
	static String[] messages = {"", ""};
	static byte talk_id;
	static boolean talk_on;
	static boolean event_running;
	Image back_img = null;
	Image front_img = null;

	// 攻击判定: side 为 0 时攻击敌人一方, 否则攻击玩家及 type 大于 3 的角色
	public void checkAttackHit(int attacker, int side) {
		int range = actor_range[attacker];
		boolean hit = false;
		switch (actorDir[attacker]) {
		case 0:
			// The box is 2*range wide, centred on the body (x + 12), and reaches range pixels
			// above the feet line (y + 12).
			box_bottom[0] = actor_x[attacker] - range + 12;
			box_bottom[1] = actor_y[attacker] + 12;
			box_left[0] = box_bottom[0];
			box_left[1] = box_bottom[1] - range;
			box_right[0] = box_left[0] + range * 2;
			box_right[1] = box_left[1];
			break;
		case 1:
			box_left[0] = actor_x[attacker] - range + 12;
			box_left[1] = actor_y[attacker] + 12;
			box_right[0] = box_left[0] + range * 2;
			box_right[1] = box_left[1];
			box_bottom[0] = box_left[0];
			box_bottom[1] = box_left[1] + range;
			break;
		case 2:
			// For sideways directions the box is range wide and spans y - range to y + range
			// vertically.
			box_right[0] = actor_x[attacker] + 12;
			box_right[1] = actor_y[attacker] - range;
			box_left[0] = box_right[0] - range;
			box_left[1] = box_right[1];
			box_bottom[0] = box_left[0];
			box_bottom[1] = actor_y[attacker] + range;
			break;
		case 3:
			box_left[0] = actor_x[attacker] + 12;
			box_left[1] = actor_y[attacker] - range;
			box_right[0] = box_left[0] + range;
			box_right[1] = box_left[1];
			box_bottom[0] = box_left[0];
			box_bottom[1] = actor_y[attacker] + range;
			break;
		default:
			break;
		}
		if (side == 0) {
			// Only counter values 3 and 4 of the attack animation deal damage. The
			// actHitStatus[0][i] == 0 test below keeps one swing from hitting the same target
			// twice while it is still reeling.
			if (act_counter[attacker] > 2 && act_counter[attacker] < 5) {
				for (int i = 0; i < 5; i++) {
					if (actHitStatus[0][i] == 0 && actor_alive[i] > 0 && actor_type[i] < 4
							&& (attacker == 5 ? actor_type[i] >= -2 : actor_type[i] < 4 && actor_type[i] >= 0)) {
						if (actor_x[i] >= box_left[0] && actor_x[i] <= box_right[0]) {
							hit = true;
						} else if (actor_x[i] + 23 >= box_left[0] && actor_x[i] + 23 <= box_right[0]) {
							hit = true;
						}
						if (hit) {
							hit = false;
							if (actor_y[i] >= box_left[1] && actor_y[i] <= box_bottom[1]) {
								hit = true;
							} else if (actor_y[i] + 23 >= box_left[1] && actor_y[i] + 23 <= box_bottom[1]) {
								hit = true;
							}
							if (hit) {
								hit = false;
								actHitVolue[0][i] = calcDamage(attacker, i);
								if (actHitVolue[0][i] > 0) {
									actor_hp[i] -= actHitVolue[0][i];
									actHitStatus[0][i] = 1;
									ChrActStatus[i] = 4;
									// Each damaging hit lowers defence by 2 while it is above 2.
									// The mdef_count logic in updateActors restores the base value
									// after 16 idle frames.
									if (actor_def[i] > 2) {
										actor_def[i] -= 2;
									}
									if (actor_hp[i] <= 0) {
										ChrActStatus[i] = 5;
										if (attacker == 5) {
											// 被玩家击倒
											hit = true;
											// A slot-0 actor of type above 1 is not left in the
											// death frame. It turns to face away from the player
											// and starts the dialogue for its type.
											if (i == 0 && actor_type[0] > 1) {
												ChrActStatus[0] = 0;
												// 转向与玩家相反的方向
												switch (actorDir[5]) {
												case 0:
													actorDir[0] = 1;
													break;
												case 1:
													actorDir[0] = 0;
													break;
												case 2:
													actorDir[0] = 3;
													break;
												case 3:
													actorDir[0] = 2;
													break;
												default:
													break;
												}
												switch (actor_type[0]) {
												case 2:
													ally_mode = 0;
													for (i = 0; i < 5; i++) {
														if (actor_alive[i] != 0) {
															actionStatus[i] = 0;
														}
													}
													if (!event_running) {
														currentTag++;
														talk_id = currentTag;
														talk_mode = 2;
														talk_on = true;
														event_running = true;
														messages[0] = getMessage(1, actor_type[5]);
													}
													break;
												case 3:
													setCommand("\u524d\u8fdb", 1);
													ally_mode = 4;
													for (i = 0; i < 5; i++) {
														if (actor_alive[i] != 0) {
															actionStatus[i] = 0;
														}
													}
													if (!event_running) {
														currentTag++;
														talk_id = currentTag;
														talk_mode = 2;
														talk_on = true;
														event_running = true;
														messages[0] = getMessage(1, actor_type[5]);
													}
													break;
												default:
													break;
												}
											}
										}
									}
									// This runs for every damaging player hit, not only kills, so
									// exp grows by one per hit.
									if (attacker == 5) {
										exp_points++;
										levelUp();
										atk_up_rate++;
										playEffect(1);
									}
								}
								if (hit) {
									if (actor_type[i] == -2) {
										// 击倒后为玩家回复体力
										actHitStatus[1][5] = 1;
										// The heal is 0..max-1 and is capped at the maximum below.
										// actor_max_hp[5] must be above zero here or the modulo
										// throws.
										actHitVolue[1][5] = (random.nextInt() >>> 1) % actor_max_hp[5];
										actor_hp[5] += actHitVolue[1][5];
										if (actor_hp[5] > actor_max_hp[5]) {
											actor_hp[5] = actor_max_hp[5];
										}
										refreshStatus();
									}
									hit = false;
									if (kill_count < 10000) {
										kill_count++;
									}
								}
							}
						}
					}
				}
			}
		} else if (act_counter[attacker] > 2 && act_counter[attacker] < 5) {
			for (int i = 0; i < 6; i++) {
				if (actHitStatus[0][i] == 0 && actor_alive[i] != 0) {
					if (i == 5) {
						hit = true;
					} else if (actor_type[i] > 3) {
						hit = true;
					}
					if (hit) {
						hit = false;
						if (actor_x[i] >= box_left[0] && actor_x[i] <= box_right[0]) {
							hit = true;
						} else if (actor_x[i] + 23 >= box_left[0] && actor_x[i] + 23 <= box_right[0]) {
							hit = true;
						}
						if (hit) {
							hit = false;
							if (actor_y[i] >= box_left[1] && actor_y[i] <= box_bottom[1]) {
								hit = true;
							} else if (actor_y[i] + 23 >= box_left[1] && actor_y[i] + 23 <= box_bottom[1]) {
								hit = true;
							}
							if (hit) {
								hit = false;
								actHitVolue[0][i] = calcDamage(attacker, i);
								if (actHitVolue[0][i] > 0) {
									// Taking damage lowers atk_up_rate. updateActors keeps it
									// within 50..1000.
									atk_up_rate--;
									actor_hp[i] -= actHitVolue[0][i];
									if (actor_def[i] > 2) {
										actor_def[i] -= 2;
									}
									actHitStatus[0][i] = 1;
									ChrActStatus[i] = 4;
									if (i == 5) {
										refreshStatus();
										playEffect(2);
									}
									if (actor_hp[i] <= 0) {
										ChrActStatus[i] = 5;
										if (i == 5) {
											// 玩家死亡
											setCommand("", 2);
											setCommand("", 1);
											next_status = 8;
											// The player's death sets battle_win to -2 and next
											// status 8.
											battle_win = -2;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// 判断 actor 能否向 dir 方向移动
	public boolean canMove(int actor, int dir) {
		boolean overlap = false;
		for (int i = 0; i < 6; i++) {
			if (actor != i && actor_alive[i] != 0) {
				switch (dir) {
				case 0:
					// The two actors overlap across the movement axis if either edge of this
					// 24-pixel body lies within the other's span.
					if (actor_x[actor] >= actor_x[i] && actor_x[actor] <= actor_x[i] + 23) {
						overlap = true;
					} else if (actor_x[actor] + 23 >= actor_x[i] && actor_x[actor] + 23 <= actor_x[i] + 23) {
						overlap = true;
					}
					if (overlap) {
						// A blocker must be on the far side and within one 24-pixel body plus this
						// step's speed. Dead actors never block, and the player and type-4 actors
						// pass through each other.
						if (actor_y[i] < actor_y[actor] && actor_y[actor] - actor_speed[actor] < actor_y[i] + 24) {
							if (ChrActStatus[i] == 5) {
								return true;
							}
							if (actor == 5 && actor_type[i] == 4) {
								return true;
							}
							if (actor_type[actor] == 4 && i == 5) {
								return true;
							}
							return false;
						}
						overlap = false;
					}
					break;
				case 1:
					if (actor_x[actor] >= actor_x[i] && actor_x[actor] <= actor_x[i] + 23) {
						overlap = true;
					} else if (actor_x[actor] + 23 >= actor_x[i] && actor_x[actor] + 23 <= actor_x[i] + 23) {
						overlap = true;
					}
					if (overlap) {
						if (actor_y[actor] < actor_y[i] && actor_y[actor] + 24 + actor_speed[actor] > actor_y[i]) {
							if (ChrActStatus[i] == 5) {
								return true;
							}
							if (actor == 5 && actor_type[i] == 4) {
								return true;
							}
							if (actor_type[actor] == 4 && i == 5) {
								return true;
							}
							return false;
						}
						overlap = false;
					}
					break;
				case 2:
					if (actor_y[actor] >= actor_y[i] && actor_y[actor] <= actor_y[i] + 23) {
						overlap = true;
					} else if (actor_y[actor] + 23 >= actor_y[i] && actor_y[actor] + 23 <= actor_y[i] + 23) {
						overlap = true;
					}
					if (overlap) {
						if (actor_x[i] < actor_x[actor] && actor_x[actor] - actor_speed[actor] < actor_x[i] + 24) {
							if (ChrActStatus[i] == 5) {
								return true;
							}
							if (actor == 5 && actor_type[i] == 4) {
								return true;
							}
							if (actor_type[actor] == 4 && i == 5) {
								return true;
							}
							return false;
						}
						overlap = false;
					}
					break;
				case 3:
					if (actor_y[actor] >= actor_y[i] && actor_y[actor] <= actor_y[i] + 23) {
						overlap = true;
					} else if (actor_y[actor] + 23 >= actor_y[i] && actor_y[actor] + 23 <= actor_y[i] + 23) {
						overlap = true;
					}
					if (overlap) {
						if (actor_x[actor] < actor_x[i] && actor_x[actor] + 24 + actor_speed[actor] > actor_x[i]) {
							if (ChrActStatus[i] == 5) {
								return true;
							}
							if (actor == 5 && actor_type[i] == 4) {
								return true;
							}
							if (actor_type[actor] == 4 && i == 5) {
								return true;
							}
							return false;
						}
						overlap = false;
					}
					break;
				default:
					break;
				}
			}
		}
		// With no blocker found, movement is allowed.
		return true;
	}

	// 绘制等级栏及闪烁光标
	public void drawLevelBar() {
		graphics.drawImage(GC_IMG[88], LAYER_OFFSET_X + 124, LAYER_OFFSET_Y + status_y, 0);
		// blink_count cycles 0..8. Values 5..8 draw nothing, which makes the pause in the blink.
		blink_count++;
		if (blink_count > 8) {
			blink_count = 0;
		}
		if (blink_count < 5) {
			// Even counts draw white and odd counts draw blue.
			if (blink_count % 2 == 0) {
				graphics.setColor(255, 255, 255);
			} else {
				graphics.setColor(0, 0, 255);
			}
			switch (blink_count) {
			case 0:
			case 1:
			case 2:
				graphics.drawLine(LAYER_OFFSET_X + bar_x, LAYER_OFFSET_Y + status_y + 17, LAYER_OFFSET_X + bar_x, LAYER_OFFSET_Y + status_y + 17);
				break;
			case 3:
			case 4:
			case 5:
				graphics.drawLine(LAYER_OFFSET_X + bar_x, LAYER_OFFSET_Y + status_y + 17, LAYER_OFFSET_X + bar_x + blink_count * 18, LAYER_OFFSET_Y + status_y + 17);
				break;
			default:
				break;
			}
		}
		// 等级数字, 不画前导零
		for (int i = 0; i < 3; i++) {
			// A zero digit is drawn only when the digit before it is nonzero, and the last digit
			// is always drawn. For example, 105 shows all three digits and 5 shows one.
			if (level_digits[i] == 0 && i != 2) {
				if (i != 0 && level_digits[i - 1] != 0) {
					// (i << 3) * 3 / 2 equals i * 12, so the digits are 12 pixels apart.
					graphics.drawImage(GC_IMG[60 + level_digits[i]], LAYER_OFFSET_X + 128 + (i << 3) * 3 / 2, LAYER_OFFSET_Y + status_y, 0);
				}
			} else {
				graphics.drawImage(GC_IMG[60 + level_digits[i]], LAYER_OFFSET_X + 128 + (i << 3) * 3 / 2, LAYER_OFFSET_Y + status_y, 0);
			}
		}
	}

	public void moveActor(int actor, int dir, int step) {
		act_counter[actor]++;
		// The counter wraps after 10 back to 0, so it runs 0..10.
		if (act_counter[actor] > 10) {
			act_counter[actor] = 0;
		}
		// (c % 2) * 3 / 2 is 0 for even counts and 1 for odd ones, so the two walking frames
		// alternate each step.
		if (act_counter[actor] % 2 * 3 / 2 == 0) {
			ChrActStatus[actor] = 0;
		} else {
			ChrActStatus[actor] = 1;
		}
		switch (dir) {
		case 0:
			actor_y[actor] -= step;
			break;
		case 1:
			actor_y[actor] += step;
			break;
		case 2:
			actor_x[actor] -= step;
			break;
		case 3:
			actor_x[actor] += step;
			break;
		default:
			break;
		}
	}

	// 经验满时玩家升级, 随机提升各项能力
	public void levelUp() {
		if (chr_level < 99) {
			// exp_points is reset to 0 on each level-up, so the exact comparison is reached. Level
			// 3, for example, needs 150 damaging player hits.
			if (exp_points == chr_level * 50) {
				chr_level++;
				actor_max_hp[5] += (random.nextInt() >>> 1) % 5;
				if (actor_max_hp[5] > 255) {
					actor_max_hp[5] = 255;
				}
				actor_hp[5] = actor_max_hp[5];
				actor_def_base[5] += (random.nextInt() >>> 1) % 1;
				if (actor_def_base[5] > 100) {
					actor_def_base[5] = 100;
				}
				actor_dodge[5] += (random.nextInt() >>> 1) % 1;
				if (actor_dodge[5] > 30) {
					actor_dodge[5] = 30;
				}
				switch (chr_level) {
				case 5:
				case 35:
				case 70:
				case 90:
					if (actor_speed[5] < 8) {
						actor_speed[5]++;
					}
					break;
				default:
					break;
				}
				actor_atk[5] += (random.nextInt() >>> 1) % 5;
				if (actor_atk[5] > 255) {
					actor_atk[5] = 255;
				}
				actor_range[5] += (random.nextInt() >>> 1) % 3;
				if (actor_range[5] > 150) {
					actor_range[5] = 150;
				}
				player_max_sp += (random.nextInt() >>> 1) % 5;
				if (player_max_sp > 255) {
					player_max_sp = 255;
				}
				player_sp = player_max_sp;
				exp_points = 0;
				// -3 is not a damage amount. drawHitValue shows it as the level-up text.
				actHitVolue[1][5] = -3;
				actHitStatus[1][5] = 1;
				refreshStatus();
			}
		} else {
			exp_points = 0;
		}
	}

	// 进入房间时触发的事件
	public void checkRoomEvent() {
		// The map is 7 rooms wide, matching the 49 entries in room_flags. Rooms 30-32, 37-39 and
		// 44-46 form the 3x3 block at rows 4..6, columns 2..4.
		int room = room_y * 7 + room_x;
		// A random tag is set first. The chapter rules below may override it.
		currentTag = randomTag();
		switch (chapter) {
		case 0:
			switch (room) {
			case 30:
			case 31:
			case 32:
			case 37:
			case 38:
			case 39:
			case 44:
			case 45:
			case 46:
				currentTag = 19;
				quest_flags1[8] = 1;
				break;
			default:
				if (eventFlags[10] == 0) {
					currentTag = 10;
					quest_flags1[0] = 1;
				} else if (eventFlags[13] == 0) {
					currentTag = 13;
					quest_flags1[3] = 1;
				}
				break;
			}
			break;
		case 1:
			if (eventFlags[22] == 0) {
				if (kill_count < 50) {
					currentTag = 22;
					quest_flags2[0] = 1;
				}
			} else if (kill_count < 50 && eventFlags[25] == 0) {
				currentTag = 25;
				quest_flags2[3] = 1;
			}
			break;
		case 2:
			if (room == 39) {
				// This event sets its own flag, so it fires once, and only when no other event is
				// running.
				if (eventFlags[43] == 0 && !event_running) {
					event_flag = 1;
					currentTag = 43;
					eventFlags[43] = 1;
					quest_flags3[6] = 1;
				}
			}
			break;
		default:
			break;
		}
	}

	// 计算伤害, 未击中返回 -1
	public int calcDamage(int attacker, int target) {
		// The roll (random.nextInt() >>> 1) % 100 is never negative and falls in 0..99, and the
		// hit lands only when it exceeds the dodge rate. With dodge 30, rolls 31..99 hit, which is
		// 69 in 100.
		if ((random.nextInt() >>> 1) % 100 > actor_dodge[target]) {
			// Defence is a percentage cut. For example, atk 20 against def 30 gives 20 * 70 / 100
			// = 14. A result of zero or less is reported as a miss (-1), the same as a dodge.
			int damage = actor_atk[attacker] * (100 - actor_def[target]) / 100;
			if (damage <= 0) {
				return -1;
			}
			return damage;
		}
		return -1;
	}

	public void updateActors() {
		updateHitStatus(1, 5);
		updateHitStatus(0, 5);
		// -1 marks a miss. It is cleared here so the regen check below treats the player as idle.
		if (actHitVolue[0][5] == -1) {
			actHitVolue[0][5] = 0;
		}
		if (actionStatus[5] == 1) {
			act_counter[5]++;
			if (act_counter[5] > 6) {
				ChrActStatus[5] = 0;
				act_counter[5] = 0;
				actionStatus[5] = 0;
			} else {
				// Frames 2 and 3 show the swing. checkAttackHit runs for counts 1..6 but deals
				// damage only at 3 and 4.
				if (act_counter[5] == 1) {
					ChrActStatus[5] = 2;
				}
				if (act_counter[5] == 2) {
					ChrActStatus[5] = 3;
				}
				checkAttackHit(5, 0);
			}
		} else if (enemy_left) {
			if (actHitVolue[0][5] <= 0 && actHitStatus[0][5] == 0) {
				mdef_count[5]++;
				// Defence lost to hits returns to base after 16 frames without being hit.
				if (mdef_count[5] > 15) {
					mdef_count[5] = 0;
					actor_def[5] = actor_def_base[5];
				}
			}
		} else {
			// With no enemies left, defence is restored at once.
			actor_def[5] = actor_def_base[5];
		}
		for (int i = 0; i < 5; i++) {
			if (actor_alive[i] != 0) {
				updateHitStatus(1, i);
				if (actHitStatus[0][i] > 0) {
					actHitStatus[0][i]++;
					// The hit reaction lasts 10 frames. Only after it ends is a slot with hp at 0
					// or less removed.
					if (actHitStatus[0][i] > 10) {
						actHitStatus[0][i] = 0;
						if (actor_hp[i] <= 0) {
							switch (i) {
							case 0:
								// Slot 0 is freed only for type 1, and this also clears the
								// current room's flag. Other slot-0 types stay in place.
								if (actor_type[0] == 1) {
									actor_alive[0] = 0;
									room_flags[room_y * 7 + room_x] = 0;
								}
								break;
							case 1:
							case 2:
							case 3:
							case 4:
								actor_alive[i] = 0;
								if (actor_type[i] >= 0) {
									if (actor_alive[0] != 0) {
										onEnemyKilled(i, 0);
									} else {
										onEnemyKilled(i, 1);
									}
								}
								break;
							default:
								break;
							}
						} else {
							ChrActStatus[i] = 0;
							actHitVolue[0][i] = 0;
						}
					}
				} else if (actionStatus[i] == 1) {
					act_counter[i]++;
					if (act_counter[i] > 6) {
						ChrActStatus[i] = 0;
						act_counter[i] = 0;
						actionStatus[i] = 0;
					} else {
						if (act_counter[i] == 1) {
							ChrActStatus[i] = 2;
						}
						if (act_counter[i] == 2) {
							ChrActStatus[i] = 3;
						}
						// A type-4 actor attacks with side 0, as the player does. Others attack
						// the player's side.
						if (actor_type[i] == 4) {
							checkAttackHit(i, 0);
						} else {
							checkAttackHit(i, 1);
						}
					}
				} else if (actHitVolue[0][i] <= 0 && actHitStatus[0][i] == 0) {
					mdef_count[i]++;
					if (mdef_count[i] > 15) {
						mdef_count[i] = 0;
						actor_def[i] = actor_def_base[i];
					}
				}
			}
		}
		// The sort puts actors in ascending y order, so those lower on screen are drawn later and
		// appear in front.
		for (byte i = 0; i < 5; i++) {
			draw_order[i] = i;
		}
		draw_order[5] = 5;
		enemy_left = false;
		for (int i = 0; i < 5; i++) {
			// Types -1..3 count as remaining enemies. Type -2 and type 4 do not.
			if (actor_alive[i] != 0 && actor_type[i] < 4 && actor_type[i] >= -1) {
				enemy_left = true;
			}
			for (int j = i + 1; j < 6; j++) {
				if (actor_y[draw_order[i]] > actor_y[draw_order[j]]) {
					byte tmp = draw_order[i];
					draw_order[i] = draw_order[j];
					draw_order[j] = tmp;
				}
			}
		}
		// 敌人全灭后的剧情
		if (!enemy_left) {
			// Each chapter's clear event needs its preceding flag set and its own flag unset, and
			// sets its own flag so it runs once.
			switch (chapter) {
			case 0:
				if (eventFlags[11] == 1 && eventFlags[12] == 0 && room_y * 7 + room_x == 0 && !event_running) {
					talk_mode = 2;
					talk_on = true;
					talk_id = 12;
					currentTag = 12;
					eventFlags[12] = 1;
					quest_flags1[2] = 1;
					event_running = true;
				}
				break;
			case 1:
				if (eventFlags[23] == 1 && eventFlags[24] == 0 && room_y * 7 + room_x == 6 && !event_running) {
					talk_mode = 2;
					talk_on = true;
					talk_id = 24;
					currentTag = 24;
					eventFlags[24] = 1;
					quest_flags2[2] = 1;
					event_running = true;
					messages[0] = getMessage(1, actor_type[5]);
				}
				break;
			case 2:
				if (eventFlags[37] == 1 && eventFlags[38] == 0 && !event_running) {
					talk_mode = 2;
					talk_on = true;
					talk_id = 38;
					currentTag = 38;
					eventFlags[38] = 1;
					event_running = true;
					messages[0] = getMessage(1, actor_type[5]);
				}
				break;
			default:
				break;
			}
		}
		// Keep atk_up_rate within 50..1000.
		if (atk_up_rate > 1000) {
			atk_up_rate = 1000;
		}
		if (atk_up_rate < 50) {
			atk_up_rate = 50;
		}
	}

	public void updateHitStatus(int side, int actor) {
		if (actHitStatus[side][actor] > 0) {
			actHitStatus[side][actor]++;
			// After 10 frames the shown value is cleared. Only the player's frame is reset here,
			// since enemies are handled in updateActors.
			if (actHitStatus[side][actor] > 10) {
				actHitStatus[side][actor] = 0;
				actHitVolue[side][actor] = 0;
				if (actor == 5) {
					ChrActStatus[actor] = 0;
				}
			}
		}
	}

	// 在角色头上显示伤害数字或提示
	public void drawHitValue(int side, int actor) {
		int red = 0;
		int green = 0;
		int blue = 255;
		int outlineRed = 255;
		int outlineGreen = 255;
		int outlineBlue = 255;
		switch (actHitVolue[side][actor]) {
		case -3:
			{
				int textY;
				// The text rises as the hit counter advances: 11 pixels up at 3-4, 8 at 5, 5 at 7,
				// and back to the base at other values.
				switch (actHitStatus[side][actor]) {
				case 3:
				case 4:
					textY = actor_y[actor] - 11;
					break;
				case 5:
					textY = actor_y[actor] - 8;
					break;
				case 7:
					textY = actor_y[actor] - 5;
					break;
				default:
					textY = actor_y[actor];
					break;
				}
				drawText("\u5347\u7ea7!", LAYER_OFFSET_X + actor_x[actor] + 12, textY, 255, 0, 255, 255, 255, 255, true);
				break;
			}
		case -1:
			// The miss text fades as the counter grows. Over 0..10 the red and blue parts fall
			// from 255 to 55.
			drawText("\u672a\u51fb\u4e2d!", LAYER_OFFSET_X + actor_x[actor] + 12, actor_y[actor], 255 - actHitStatus[side][actor] * 20, 0, 255 - actHitStatus[side][actor] * 20, 255,
					255, 255, true);
			break;
		case 0:
			break;
		default:
			{
				// Values on side 1, such as heals, are yellow. Side-0 damage is blue.
				if (side == 1) {
					red = 255;
					green = 255;
					blue = 0;
				}
				int textY;
				switch (actHitStatus[side][actor]) {
				case 3:
				case 4:
					textY = actor_y[actor] - 11;
					break;
				case 5:
					textY = actor_y[actor] - 8;
					break;
				case 7:
					textY = actor_y[actor] - 5;
					break;
				default:
					textY = actor_y[actor];
					break;
				}
				drawColorText(String.valueOf(actHitVolue[side][actor]), LAYER_OFFSET_X + actor_x[actor] + 12, textY, 0, 1, red, green, blue, outlineRed, outlineGreen, outlineBlue, true);
				break;
			}
		}
	}
}
