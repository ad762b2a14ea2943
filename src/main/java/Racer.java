/**
 * Simulates one car on a looping track in fixed point: velocity times RaceCanvas.frameFactor,
 * shifted right by 16, gives the distance for one frame, track positions wrap at
 * RaceCanvas.trackLength, and lateral position spans three static lanes. initRace and
 * initSpeedTables set a car's performance and its corner limits for each segment, and resetRacer
 * places it on the grid. After that, each frame either applySteering, with steer and throttle
 * values of -1, 0 or 1, or stepAi advances the car. Both paths run through updateSpeed,
 * advanceFrame and applyOffset, which for cars not flagged human read the other cars in
 * RaceCanvas.cars so that cars do not overlap. allFinished, accelRate, dampen and time are shared
 * by all cars.
 */
public final class Racer
{

	public Racer(int i)
	{
		playerId = i;
		isPlayer = false;
		if(i == 0)
			isPlayer = true;
		laneIndex = i % 4;
	}

	/**
	 * Moves velocity one frame toward a target that starts at speedScale and is capped by i. With
	 * rubberband set, the target is also lowered to the first later segment whose limit the car
	 * could no longer brake down to in time.
	 */
	private void updateSpeed(int i)
	{
		boolean flag = false;
		boolean flag1 = false;
		int j = velocity;
		if(accelerating)
			flag1 = true;
		int k;
		int l;
		int i1;
		// Inside the road edges at ±896 the car uses its own rates; off the road, fixed low rates
		// cap its speed at 804.
		if(lateralPos <= 896 && lateralPos >= -896)
		{
			k = dragCoef;
			l = brakeBase;
			i1 = speedScale;
			if(rubberband)
			{
				int j1 = dragIncrease(j, l);
				int l1 = 0;
				if(j > curveSpeed)
				{
					// l1 is the distance needed to brake from j to curveSpeed: frames needed at
					// the average deceleration, in 16.16 with one frame added, times the average
					// speed.
					int l2 = (j - curveSpeed << 17) / (j1 + dragIncrease(curveSpeed, l)) + RaceCanvas.frameFactor;
					l1 = l2 * (j + curveSpeed) >> 17;
				}
				int k2 = ((int) segmentLimits[segment]);
				int j3;
				if((j3 = j + (dragDecrease(j, k) * RaceCanvas.frameFactor >> 16)) > k2)
					j3 = k2;
				int k3 = j3 * RaceCanvas.frameFactor >> 16;
				// Scans back from the farthest segment within that braking distance. A segment
				// whose own braking distance k4 already covers the gap i4 becomes the target; one
				// that would be reached within k4 plus this frame's travel k3 stops acceleration,
				// so the car does not overshoot.
				for(int l3 = (position + l1) / 2560; l3 > segment; l3--)
				{
					int i4 = l3 * 2560 - position;
					int j4 = ((int) segmentLimits[l3]);
					int k4 = 0;
					if(j > j4)
					{
						int i5 = (j - j4 << 17) / (j1 + dragIncrease(j4, l)) + RaceCanvas.frameFactor;
						k4 = i5 * (j + j4) >> 17;
					}
					if(i4 <= k4)
					{
						k2 = j4;
						break;
					}
					if(j3 > j4 && i4 <= k4 + k3)
						flag1 = false;
				}

				if(i1 > k2)
					i1 = k2;
			}
		}
		else
		{
			k = 201;
			l = 201;
			i1 = 804;
		}
		if(i1 > i)
			i1 = i;
		// After the finish, the player and any car at or past position 14080 brake to a stop.
		if(raceOver && (isPlayer || position >= 14080))
			i1 = 0;
		if(j > i1)
			flag = true;
		if(flag)
		{
			if((j -= dragIncrease(j, l) * RaceCanvas.frameFactor >> 16) < i1)
				j = i1;
		}
		else
		if(flag1 && (j += dragDecrease(j, k) * RaceCanvas.frameFactor >> 16) > i1)
			j = i1;
		velocity = j;
	}

	/**
	 * Acceleration that falls with the square of speed. The multiply is done in long because
	 * 402·2816² is about 3.2e9, beyond int range. With j equal to dragCoef the result is zero
	 * exactly when i equals speedScale.
	 */
	private int dragDecrease(int i, int j)
	{
		return j - (int) ((long) dragCoef * i * i / (speedScale * speedScale));
	}

	/**
	 * Braking rate j plus the same speed-squared drag, so a faster car slows harder.
	 */
	private int dragIncrease(int i, int j)
	{
		return j + (int) ((long) dragCoef * i * i / (speedScale * speedScale));
	}

	public final void advanceToFinish()
	{
		// Runs AI frames until the car has crossed the line twice, then copies displayTime into
		// the shared static time.
		for(; lapCount < 2; stepAi());
		time = displayTime;
	}

	public final void updateDisplayTime()
	{
		displayTime = time + (RaceCanvas.randomInt(time * (30 - (lateralGrip >> 1))) >> 8);
	}

	public final void initRace(int carClass)
	{
		points = 0;
		standing = playerId + 1;
		// Computer cars get 204 plus 25 per class. accelRate and dampen are static, so the last
		// car set up here decides them for every car.
		baseSpeed = 204 + carClass * 25;
		lateralGrip = RaceCanvas.randomInt(38);
		accelerating = true;
		rubberband = true;
		accelRate = 70 * (2 + carClass);
		collisionThreshold = 2817;
		if(isPlayer)
		{
			baseSpeed = 256;
			collisionThreshold = 352;
			if(carClass > 0)
				rubberband = false;
			dampen = 64 >> carClass;
		}
	}

	public final void initSpeedTables(boolean flag)
	{
		// The random spread shrinks as lateralGrip rises and is zero for the player or when flag
		// is set.
		int i = 64 - lateralGrip;
		if(isPlayer || flag)
			i = 0;
		// The shift binds more loosely than the minus, so each value is (402·baseSpeed −
		// random)>>8. With baseSpeed 256 and a random part of 0, dragCoef and brakeBase come out
		// at 402 and speedScale at 2816.
		dragCoef = 402 * baseSpeed - RaceCanvas.randomInt(402 * i) >> 8;
		brakeBase = 402 * baseSpeed - RaceCanvas.randomInt(402 * i) >> 8;
		speedScale = 2816 * baseSpeed - RaceCanvas.randomInt(2816 * i) >> 8;
		segmentLimits = new short[(RaceCanvas.segmentCount + 8 - 1)];
		curveSpeed = speedScale;
		// Works down from the last segment and reads roadCurves[j+1], so roadCurves must hold
		// segmentCount+8 entries. Each limit is capped at speedScale, and curveSpeed ends as the
		// lowest limit on the track.
		for(int j = RaceCanvas.segmentCount + 8 - 2; j >= 0; j--)
		{
			int limit;
			if((limit = 321 * integerSqrt(37560320 / (51 + Math.abs((RaceCanvas.roadCurves[j] << 8) - (34240 * (RaceCanvas.roadCurves[j] - RaceCanvas.roadCurves[j + 1]) >> 8))) * brakeBase) >> 8) > speedScale)
				limit = speedScale;
			segmentLimits[j] = (short) limit;
			if(curveSpeed > limit)
				curveSpeed = limit;
		}

	}

	/**
	 * Returns true when nextLane is clear, meaning no other car with a look-ahead point less than
	 * 896 beyond this car's position has an edge inside the lane. A lane is 596 wide and a car
	 * 352, so no car can span a lane with both edges outside it.
	 */
	private boolean isLaneBlocked()
	{
		int i = laneLeftBounds[nextLane];
		int j = laneRightBounds[nextLane];
		for(int k = 7; k >= 0; k--)
		{
			if(k == playerId)
				continue;
			int l;
			// Gaps wrap at trackLength, so cars just past the line still count.
			if((l = RaceCanvas.cars[k].lookAhead - position) <= 0)
				l += RaceCanvas.trackLength;
			if(l < 896)
			{
				Racer racer = RaceCanvas.cars[k];
				if(racer.leftEdge < i || racer.leftEdge >= j)
				{
					if(racer.rightEdge > i && racer.rightEdge <= j)
						return false;
				}
				else
					return false;
			}
		}

		return true;
	}

	public final void stepAi()
	{
		updateSpeed(2816);
		int i = velocity;
		progress += (int) advanceFrame();
		int j = 0;
		if(!human)
			switch(aiState)
			{
			case 0:
				int k = laneLeftBounds[currentLane];
				int l = laneRightBounds[currentLane];
				int i1;
				// i1 ends at 0 or above only when a slower car with an edge in this lane is within
				// 640 ahead of the look-ahead point.
				for(i1 = 7; i1 >= 0; i1--)
				{
					if(i1 == playerId)
						continue;
					int j1;
					if((j1 = RaceCanvas.cars[i1].position - lookAhead) < 0)
						j1 += RaceCanvas.trackLength;
					if(j1 <= 640)
					{
						Racer racer = RaceCanvas.cars[i1];
						if(racer.leftEdge < k || racer.leftEdge >= l)
						{
							if(racer.rightEdge <= k || racer.rightEdge > l)
								continue;
						}
						if(i > racer.velocity)
							break;
					}
				}

				if(i1 >= 0)
				{
					int k1;
					if((k1 = position - 128) < 0)
						k1 += RaceCanvas.trackLength;
					// Tries the lower lane first and then the higher one, skipping indices outside
					// 0–2. A lane qualifies only if it is free over a window of 1664 that starts
					// 128 behind this car.
					int i2 = currentLane - 1;
					do
					{

						if(i2 > currentLane + 1)
							break;
						if(i2 >= 0 && i2 < 3)
						{
							int l1 = laneLeftBounds[i2];
							int j2 = laneRightBounds[i2];
							int k2;
							for(k2 = 7; k2 >= 0; k2--)
							{
								if(k2 == playerId)
									continue;
								int l2;
								if((l2 = RaceCanvas.cars[k2].lookAhead - k1) <= 0)
									l2 += RaceCanvas.trackLength;
								if(l2 >= 1664)
									continue;
								Racer other = RaceCanvas.cars[k2];
								if(other.leftEdge < l1 || other.leftEdge >= j2)
								{
									if(other.rightEdge > l1 && other.rightEdge <= j2)
										break;
								}
								else
									break;
							}

							if(k2 < 0)
							{
								nextLane = i2;
								aiState = 1;
								break;
							}
						}
						i2 += 2;
					} while(true);
				}
				break;

			case 1:
				if(lateralPos == laneCenters[nextLane])
				{
					currentLane = nextLane;
					aiState = 0;
				}
				else
				if(isLaneBlocked())
				{
					// The step is accelRate scaled per frame but never past the lane centre, so
					// lateralPos lands exactly on laneCenters and the equality test can fire.
					int l2 = Math.min(accelRate * RaceCanvas.frameFactor >> 16, Math.abs(lateralPos - laneCenters[nextLane]));
					if(nextLane < currentLane)
						l2 = -l2;
					j = l2;
				}
				else
				{
					// The target lane became occupied, so the car heads back.
					aiState = 2;
				}
				break;

			case 2:
				if(lateralPos == laneCenters[currentLane])
					aiState = 0;
				else
				if(isLaneBlocked())
				{
					// The target lane is clear again, so the move resumes.
					aiState = 1;
				}
				else
				{
					int i3 = Math.min(accelRate * RaceCanvas.frameFactor >> 16, Math.abs(lateralPos - laneCenters[currentLane]));
					if(currentLane < nextLane)
						i3 = -i3;
					j = i3;
				}
				break;

			default:
				break;
			}
		applyOffset(j, 0);
	}

	public final void applySteering(int steer, int throttle)
	{
		int k = 0;
		int i2 = steerAngle;
		int k2 = 5120 * RaceCanvas.frameFactor >> 16;
		switch(steer)
		{
		// Steering against the current angle moves it twice as fast and stops at zero; otherwise
		// the angle is clamped to ±7680.
		case -1: 
			k = i2 - k2;
			if(i2 > 0)
			{
				if((k -= k2) < 0)
					k = 0;
			}
			else
			if(k < -7680)
				k = -7680;
			break;

		case 0:
			// With no steering input, the angle returns to zero at a rate proportional to speed.
			int j2 = 128 * (velocity * RaceCanvas.frameFactor >> 16) >> 8;
			if(i2 < 0 && (k = i2 + j2) > 0)
				k = 0;
			if(i2 > 0 && (k = i2 - j2) < 0)
				k = 0;
			break;

		case 1:
			k = i2 + k2;
			if(i2 < 0)
			{
				if((k += k2) > 0)
					k = 0;
			}
			else
			if(k > 7680)
				k = 7680;
			break;

		default:
			break;
		}
		steerAngle = k;
		int radius = 0;
		int l2;
		if((l2 = RaceCanvas.sine(Math.abs(steerAngle))) != 0)
			radius = 196608 / l2;
		int drag = 0;
		int j1 = 0;
		int i1 = 0;
		if(Math.abs(lateralPos) <= 896)
		{
			drag = dragCoef;
			j1 = brakeBase;
			i1 = speedScale;
		}
		else
		{
			drag = 201;
			j1 = 201;
			i1 = 804;
		}
		if(l2 != 0)
			i1 = Math.min(i1, 321 * integerSqrt(radius * j1) >> 8);
		if(raceOver)
			i1 = 0;
		if(velocity > i1)
		{
			velocity -= dragIncrease(velocity, j1) * RaceCanvas.frameFactor >> 16;
			if(velocity < i1)
				velocity = i1;
		}
		else
		{
			switch(throttle)
			{
			case -1: 
				velocity -= dragIncrease(velocity, j1) * RaceCanvas.frameFactor >> 16;
				if(velocity < 0)
					velocity = 0;
				break;

			case 0:
				updateSpeed(i1);
				break;

			case 1:
				velocity += dragDecrease(velocity, drag) * RaceCanvas.frameFactor >> 16;
				if(velocity > i1)
					velocity = i1;
				break;
			}
		}
		int i3 = velocity;
		long l3;
		int k3 = (int) ((l3 = advanceFrame()) >> 32);
		int j3 = (int) l3;
		// A moving car that advanceFrame blocked still gets a minimum distance, so the turn and
		// the sideways drift below still act.
		if(k3 == 0 && i3 > 0)
			k3 = 352 * RaceCanvas.frameFactor >> 16;
		int oldOffset = steerOffset;
		int k1 = 0;
		if(l2 != 0)
		{

			// 103041 is 321², so the second term is the radius at which the current speed equals
			// the corner limit; a car faster than its steering radius allows turns along that
			// wider radius.
			k1 = 14672 * k3 / Math.max(radius, (int) (((long) (velocity * velocity) << 16) / (103041L * (long) j1)));

			if(steerAngle < 0)
				k1 = -k1;
		}
		// Heading relative to the road: the car's own turn minus the road's turn j3, eased toward
		// zero by dampen per unit of distance and clamped to ±15360.
		int l1 = oldOffset + k1 - j3;

		int l = dampen * k3 >> 8;
		if(l1 < 0 && (l1 += l) > 0)
			l1 = 0;
		if(l1 > 0 && (l1 -= l) < 0)
			l1 = 0;
		if(l1 > 15360)
			l1 = 15360;
		if(l1 < -15360)
			l1 = -15360;
		int i4 = l1 - oldOffset;
		progress += i4 + j3;
		steerOffset = l1;
		// Sideways motion is the distance times the sine of the heading, shifted right by 8.
		applyOffset(k3 * RaceCanvas.sine(steerOffset) >> 8, i4);
	}

	public final void resetRacer(boolean flag)
	{
		if(flag)
			gridSlot = 1;
		human = flag;
		lapTime = 0;
		displayTime = 0;
		lastLapTime = 0;
		bestTime = 0x7fffffff;
		raceOver = false;
		allFinished = false;
		crashed = false;
		// Slot 1 starts 768 behind the line and each later slot 512 further back; slot 3, for
		// example, starts 1792 behind. The first crossing therefore only sets lapCount to 1 and
		// records no lap time.
		position = RaceCanvas.trackLength - (768 + 512 * (gridSlot - 1));
		lookAhead = position + 448;
		segment = position / 2560;
		lapCount = 0;
		lastPos = position;
		aiState = 0;
		// Odd slots start in lane 0, even slots in lane 2, and the human car in lane 1.
		currentLane = (gridSlot - 1) % 2 * 2;
		if(flag)
			currentLane = 1;
		lateralPos = laneCenters[currentLane];
		leftEdge = lateralPos - 176;
		rightEdge = lateralPos + 176;
		steerOffset = 0;
		progress = 0;
		steerAngle = 0;
		velocity = 0;
	}

	/**
	 * Newton iteration for the floor square root that stops once the estimate no longer shrinks.
	 * For 10 the estimates go 10, 5, 3, 3, and the result is 3.
	 */
	public static final int integerSqrt(int i)
	{
		int j;
		int k;
		if((k = i) != 0)
		{
			do
				if((j = k) <= (k = k + i / j >> 1))
					break;
			while(k > 0);
			return k;
		} else
		{
			return k;
		}
	}

	/**
	 * Moves the car sideways by i, clamped to ±2688. For a car not flagged human, a move into a
	 * car whose look-ahead point is up to 896 ahead is pushed back by the overlap j1. j is the
	 * heading change already applied this frame, and it is undone when a collision resets
	 * steerOffset.
	 */
	private void applyOffset(int i, int j)
	{
		if(i != 0)
		{
			int k;
			if((k = lateralPos + i) > 2688)
				k = 2688;
			else
			if(k < -2688)
				k = -2688;
			int l = k - 176;
			int i1 = k + 176;
			int j1 = 0;
			if(!human)
			{
				for(int l1 = 7; l1 >= 0; l1--)
				{
					if(l1 == playerId)
						continue;
					int k1;
					if((k1 = RaceCanvas.cars[l1].lookAhead - position) <= 0)
						k1 += RaceCanvas.trackLength;
					if(k1 < 896)
					{
						Racer racer = RaceCanvas.cars[l1];
						int i2;
						if(i < 0)
						{
							if(leftEdge >= (i2 = racer.rightEdge) && l < i2 && (i2 -= l) > j1)
								j1 = i2;
						}
						else
						if(rightEdge <= (i2 = racer.leftEdge) && i1 > i2 && (i2 -= i1) < j1)
							j1 = i2;
					}
				}

				if(j1 != 0)
				{
					// A sideways speed of at least 704 per normalised frame counts as a crash,
					// unless the push-back cancels the whole move.
					if(i + j1 != 0 && (Math.abs(i) << 16) / RaceCanvas.frameFactor >= 704)
						crashed = true;
					int i3 = steerOffset;
					steerOffset = (i3 - j) + (7680 * j1 >> 8);
					if(i < 0)
					{
						if(steerOffset > 0)
							steerOffset = 0;
					}
					else
					if(steerOffset < 0)
						steerOffset = 0;
					progress = (progress + steerOffset) - i3;
				}
			}
			lateralPos = k + j1;
			leftEdge = l + j1;
			rightEdge = i1 + j1;
		}
		// Keeps progress within 0 to 92159.
		if(progress >= 92160)
			progress -= 92160;
		if(progress < 0)
			progress += 92160;
	}

	// Returns the distance moved in the upper 32 bits and the road's turn over it in the lower 32 bits
	private long advanceFrame()
	{
		crashed = false;
		int i = velocity * RaceCanvas.frameFactor >> 16;
		if(!human)
		{
			// Finds the nearest overlapping car whose position lies within this frame's step ahead
			// of the look-ahead point, then cuts the step to that gap and uses that car's speed as
			// a cap.
			int j = 2816;
			for(int k = 7; k >= 0; k--)
			{
				if(k == playerId)
					continue;
				int l;
				if((l = RaceCanvas.cars[k].position - lookAhead) < 0)
					l += RaceCanvas.trackLength;
				if(l < i)
				{
					Racer racer = RaceCanvas.cars[k];
					if((racer.leftEdge < leftEdge || racer.leftEdge >= rightEdge) && (racer.rightEdge <= leftEdge || racer.rightEdge > rightEdge))
						continue;
					i = l;
					j = racer.velocity;
				}
			}

			if(velocity > j)
			{
				int i1 = velocity - j;
				velocity = j;
				// A closing speed at or above collisionThreshold counts as a crash and costs a
				// further 352.
				if(i1 >= collisionThreshold)
				{
					crashed = true;
					velocity = j - 352;
					if(velocity < 0)
						velocity = 0;
				}
			}
		}
		int l1 = RaceCanvas.roadTurnBetween(position, i);
		position += i;
		lastPos += i;
		if(!raceOver)
		{
			lapTime += RaceCanvas.frameTime;
			displayTime += RaceCanvas.frameTime;
		}
		if(position >= RaceCanvas.trackLength)
		{
			position -= RaceCanvas.trackLength;
			if(lapCount > 0)
			{
				lastLapTime = lapTime;
				if(bestTime > lapTime)
					bestTime = lapTime;
				lapTime = 0;
			}
			lapCount++;
			// allFinished is static, so once any car completes the race every other car finishes
			// at its next line crossing.
			if(lapCount > RaceCanvas.raceLaps || allFinished)
			{
				raceOver = true;
				allFinished = true;
			}
		}
		lookAhead = position + 448;
		if(lookAhead >= RaceCanvas.trackLength)
			lookAhead -= RaceCanvas.trackLength;
		segment = position / 2560;
		long l4 = ((long) i << 32);
		return (long) l1 + l4;
	}

	public static final int laneCenters[];
	public static final int laneLeftBounds[];
	public static final int laneRightBounds[];
	public int playerId;
	public boolean isPlayer;
	public boolean human;
	public int currentLane;
	public int laneIndex;
	public int nextLane;
	public int aiState;
	public int standing;
	public int gridSlot;
	public int displayTime;
	public int lastLapTime;
	public int bestTime;
	public int lapTime;
	public boolean raceOver;
	public static boolean allFinished;
	public boolean crashed;
	public int lapCount;
	public int lastPos;
	public int position;
	public int lookAhead;
	public int segment;
	public int lateralPos;
	public int leftEdge;
	public int rightEdge;
	public int velocity;
	public int progress;
	public int lateralGrip;
	public boolean accelerating;
	public boolean rubberband;
	public int steerAngle;
	public int steerOffset;
	public int points;
	public int baseSpeed;
	public int dragCoef;
	public int brakeBase;
	public int speedScale;
	public int curveSpeed;
	public int collisionThreshold;
	public short segmentLimits[];
	public static int dampen;
	public int racePoints;
	public static int accelRate;
	public static int time;

	static 
	{
		// Builds three adjacent lanes 596 wide starting at −896, with bounds at −896, −300, 296
		// and 892 and centres at −598, −2 and 594.
		int i = 0;
		int j = -896;
		laneLeftBounds = new int[3];
		laneCenters = new int[3];
		laneRightBounds = new int[3];
		for(int k = 0; k < 3; k++)
		{
			laneLeftBounds[k] = j;
			int l = j + 298;
			laneCenters[k] = l;
			j = l + 298;
			laneRightBounds[k] = j;
		}

	}
}
