package uk.co.zalnovik.solitaire;

import java.util.Random;

// Klondike rules, the standard score and a bounded solver, for SolitaireGridView
class KlondikeEngine {

	// Piles: stock, waste, four foundations (one per suit), seven tableau piles
	static final int STOCK = 0, WASTE = 1, FOUND = 2, TABLE = 6, PILES = 13;
	// A move is from | to<<4 | count<<8; a draw goes stock to waste and a redeal waste to stock
	static final int DRAW = STOCK | (WASTE << 4), REDEAL = WASTE | (STOCK << 4);
	static final int SOLVER_REDEALS = 2;

	final byte[][] pile = new byte[PILES][];
	final int[] size = new int[PILES];
	final int[] down = new int[PILES];
	int draw = 1, redealLimit = -1, redeals, score, moves;
	int nodes;

	KlondikeEngine() {for(int p=0; p<PILES; p++) {pile[p] = new byte[p < FOUND ? 24 : p < TABLE ? 13 : 19];}}

	static int mv(int from, int to, int count) {return from | (to << 4) | (count << 8);}
	static int from(int m) {return m & 15;}
	static int to(int m) {return (m >> 4) & 15;}
	static int count(int m) {return (m >> 8) & 255;}
	static int rank(int c) {return c % 13;}
	static int suit(int c) {return c / 13;}
	static boolean red(int c) {return c >= 13 && c < 39;}

	static byte[] shuffledDeck(Random r) {
		byte[] d = new byte[52]; for(int i=0; i<52; i++) {d[i] = (byte)i;}
		for(int i=51; i>0; i--) {int j = r.nextInt(i+1); byte t = d[i]; d[i] = d[j]; d[j] = t;}
		return(d);
	}

	// Solver effort (nodes) bounding each level: easy, medium, hard
	static final int[] LEVEL_NODES = {0, 100, 1000, 5000};

	// The deck of guaranteed deal (level 1-3, number, draw count): the first seed in a fixed
	// sequence whose deal the solver wins with an effort inside the level's band
	static byte[] levelDeck(int level, int number, int drawCount, int[][] solution) {
		KlondikeEngine e = new KlondikeEngine();
		Random seeds = new Random(((long)level * 100003L + number) * 10L + drawCount);
		while(true) {
			byte[] deck = shuffledDeck(new Random(seeds.nextLong()));
			e.deal(deck, drawCount, -1);
			int[] sol = e.solve(LEVEL_NODES[level], SOLVER_REDEALS);
			if(sol != null && e.nodes > LEVEL_NODES[level-1]) {solution[0] = sol; return(deck);}
		}
	}

	void deal(byte[] deck, int drawCount, int limit) {
		java.util.Arrays.fill(size, 0); java.util.Arrays.fill(down, 0);
		draw = drawCount; redealLimit = limit; redeals = 0; score = 0; moves = 0;
		int k = 0;
		for(int row=0; row<7; row++) {for(int p=row; p<7; p++) {pile[TABLE+p][size[TABLE+p]++] = deck[k++];}}
		for(int p=0; p<7; p++) {down[TABLE+p] = p;}
		while(k < 52) {pile[STOCK][size[STOCK]++] = deck[k++];}
	}

	void copyFrom(KlondikeEngine o) {
		for(int p=0; p<PILES; p++) {System.arraycopy(o.pile[p], 0, pile[p], 0, o.size[p]); size[p] = o.size[p]; down[p] = o.down[p];}
		draw = o.draw; redealLimit = o.redealLimit; redeals = o.redeals; score = o.score; moves = o.moves;
	}

	int top(int p) {return size[p] == 0 ? -1 : pile[p][size[p]-1];}
	int homeCount() {return size[FOUND] + size[FOUND+1] + size[FOUND+2] + size[FOUND+3];}
	boolean isWon() {return homeCount() == 52;}
	boolean canRedeal() {return redealLimit < 0 || redeals < redealLimit;}

	boolean canFinish() {
		if(size[STOCK] != 0 || size[WASTE] != 0) {return false;}
		for(int t=TABLE; t<PILES; t++) {if(down[t] != 0) {return false;}}
		return(true);
	}

	boolean fits(int c, int t) {
		if(t < TABLE) {return t == FOUND + suit(c) && size[t] == rank(c);}
		if(size[t] == 0) {return rank(c) == 12;}
		int d = top(t); return rank(d) == rank(c) + 1 && red(d) != red(c);
	}

	boolean legal(int m) {
		int f = from(m), t = to(m), n = count(m);
		if(m == DRAW) {return size[STOCK] > 0;}
		if(m == REDEAL) {return size[STOCK] == 0 && size[WASTE] > 0 && canRedeal();}
		if(f == STOCK || t < FOUND || t == f || n < 1 || n > size[f] - down[f] || (f < TABLE && n != 1) || (t < TABLE && n != 1)) {return false;}
		return fits(pile[f][size[f]-n], t);
	}

	void apply(int m) {
		int f = from(m), t = to(m), n = count(m);
		if(m == DRAW) {
			for(int i=Math.min(draw, size[STOCK]); i>0; i--) {pile[WASTE][size[WASTE]++] = pile[STOCK][--size[STOCK]];}
		}	else if(m == REDEAL) {
			while(size[WASTE] > 0) {pile[STOCK][size[STOCK]++] = pile[WASTE][--size[WASTE]];}
			redeals++; if(draw == 1) {score -= 100;} else if(redeals >= 3) {score -= 20;}
		}	else {
			System.arraycopy(pile[f], size[f]-n, pile[t], size[t], n); size[f] -= n; size[t] += n;
			if(f == WASTE) {score += t < TABLE ? 10 : 5;}
			else if(f >= TABLE && t < TABLE) {score += 10;}
			else if(f < TABLE && t >= TABLE) {score -= 15;}
			if(f >= TABLE && down[f] > 0 && down[f] == size[f]) {down[f]--; score += 5;}
		}
		if(score < 0) {score = 0;}
		moves++;
	}

	// The lowest card that can go home from a tableau top or the waste, or -1
	int foundationMove() {
		int best = -1, bestRank = 99;
		for(int p=WASTE; p<PILES; p++) {
			if(p == FOUND) {p = TABLE;}
			int c = top(p); if(c >= 0 && fits(c, FOUND + suit(c)) && rank(c) < bestRank) {bestRank = rank(c); best = mv(p, FOUND + suit(c), 1);}
		}
		return(best);
	}

	// A card goes home safely when no card could still need it as a place to go
	private boolean safeHome(int c) {
		int r = rank(c); if(r <= 1) {return true;}
		int s = suit(c), same = s == 0 ? 3 : s == 3 ? 0 : s == 1 ? 2 : 1, o1 = red(c) ? 0 : 1, o2 = red(c) ? 3 : 2;
		return size[FOUND+o1] >= r && size[FOUND+o2] >= r && size[FOUND+same] >= r - 1;
	}

	// Solver ---------------------------------------------------------------------------------
	private KlondikeEngine[] stack;
	private int[][] cand;
	private int[] path;
	private long[] seen;
	private int nodeLimit;

	// A list of moves from this position to the win, or null when none is found within nodeLimit
	int[] solve(int limit, int maxRedeals) {
		int depthMax = 300; nodes = 0; nodeLimit = limit;
		stack = new KlondikeEngine[depthMax+1]; cand = new int[depthMax][]; path = new int[depthMax];
		seen = new long[Integer.highestOneBit(limit) * 4];
		stack[0] = new KlondikeEngine(); stack[0].copyFrom(this);
		if(maxRedeals >= 0 && (redealLimit < 0 || redealLimit - redeals > maxRedeals)) {stack[0].redealLimit = redeals + maxRedeals;}
		int depth = dfs(0, depthMax);
		int[] result = null;
		if(depth >= 0) {
			KlondikeEngine e = new KlondikeEngine(); e.copyFrom(this); int[] out = new int[depth * 52 + 60]; int n = 0;
			for(int i=0; i<depth; i++) {
				for(int k=path[i] >> 16; k>0; k--) {int m = e.size[STOCK] > 0 ? DRAW : REDEAL; e.apply(m); out[n++] = m;}
				int m = path[i] & 0xFFFF; e.apply(m); out[n++] = m;
			}
			while(!e.isWon()) {int m = e.foundationMove(); e.apply(m); out[n++] = m;}
			result = java.util.Arrays.copyOf(out, n);
		}
		stack = null; cand = null; path = null; seen = null;
		return(result);
	}

	private boolean addSeen(long h) {
		int mask = seen.length - 1; int i = (int)(h ^ (h >>> 32)) & mask;
		while(seen[i] != 0) {if(seen[i] == h) {return false;} i = (i + 1) & mask;}
		seen[i] = h; return(true);
	}

	private static long mix(long z) {z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL; z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L; return z ^ (z >>> 33);}

	private long hash() {
		long h = 0;
		for(int t=TABLE; t<PILES; t++) {long ph = 7; for(int j=0; j<size[t]; j++) {ph = ph * 131 + pile[t][j] + (j < down[t] ? 60 : 1);} h += mix(ph);}
		long th = size[WASTE] + 1; for(int j=0; j<size[STOCK]; j++) {th = th * 61 + pile[STOCK][j];} for(int j=0; j<size[WASTE]; j++) {th = th * 61 + pile[WASTE][j];}
		h ^= mix(th * 31 + (redealLimit < 0 ? 0 : redeals));
		h += mix(size[FOUND] | (size[FOUND+1] << 4) | (size[FOUND+2] << 8) | (size[FOUND+3] << 12) | (1 << 20));
		return(h == 0 ? 1 : h);
	}

	// Returns the depth of a winning path, -1 when this branch fails
	private int dfs(int depth, int depthMax) {
		KlondikeEngine s = stack[depth];
		if(s.canFinish()) {return depth;}
		if(depth >= depthMax || nodes >= nodeLimit || !addSeen(s.hash())) {return -1;}
		nodes++;
		if(stack[depth+1] == null) {stack[depth+1] = new KlondikeEngine(); cand[depth] = new int[256];}
		KlondikeEngine c = stack[depth+1];
		for(int p=WASTE; p<PILES; p++) {
			if(p == FOUND) {p = TABLE;}
			int card = s.top(p);
			if(card >= 0 && s.fits(card, FOUND + suit(card)) && s.safeHome(card)) {
				path[depth] = mv(p, FOUND + suit(card), 1); c.copyFrom(s); c.apply(path[depth]);
				return dfs(depth+1, depthMax);
			}
		}
		int n = s.candidates(cand[depth]);
		for(int i=0; i<n; i++) {
			int m = cand[depth][i] & 0xFFFFFF; c.copyFrom(s);
			for(int k=m >> 16; k>0; k--) {c.apply(c.size[STOCK] > 0 ? DRAW : REDEAL);}
			c.apply(m & 0xFFFF); path[depth] = m;
			int r = dfs(depth+1, depthMax); if(r >= 0) {return r;}
			if(nodes >= nodeLimit) {return -1;}
		}
		return(-1);
	}

	// Candidate moves, best first: priority<<24 | draws<<16 | move
	private int candidates(int[] out) {
		int n = 0; int firstEmpty = -1;
		for(int t=TABLE; t<PILES; t++) {if(size[t] == 0) {firstEmpty = t; break;}}
		for(int p=TABLE; p<PILES; p++) {
			if(size[p] == 0) {continue;}
			int c = top(p);
			if(fits(c, FOUND + suit(c))) {out[n++] = ((size[p] - 1 == down[p] && down[p] > 0 ? 95 : 45 - rank(c)) << 24) | mv(p, FOUND + suit(c), 1);}
			for(int i=down[p]; i<size[p]; i++) {
				int b = pile[p][i]; int pr;
				if(i == down[p]) {pr = down[p] > 0 ? 80 + down[p] : (rank(b) == 12 ? -1 : 8);}
				else {int u = pile[p][i-1]; pr = fits(u, FOUND + suit(u)) ? 50 : -1;}
				if(pr < 0) {continue;}
				for(int t=TABLE; t<PILES; t++) {
					if(t == p || (size[t] == 0 && t != firstEmpty) || !fits(b, t)) {continue;}
					if(size[t] == 0 && pr == 8) {continue;}
					out[n++] = (pr << 24) | mv(p, t, size[p] - i);
				}
			}
		}
		// Every waste card that draws (and at most one redeal) can reach: the talon keeps its order
		int total = size[STOCK] + size[WASTE], wa = size[WASTE], k = 0; long done = 0; boolean redealt = false;
		while(true) {
			if(wa > 0 && (done & (1L << wa)) == 0) {
				done |= 1L << wa;
				int c = wa <= size[WASTE] ? pile[WASTE][wa-1] : pile[STOCK][total - wa];
				int pk = 40 - Math.min(k, 30);
				if(fits(c, FOUND + suit(c))) {out[n++] = ((pk + 20) << 24) | (k << 16) | mv(WASTE, FOUND + suit(c), 1);}
				for(int t=TABLE; t<PILES; t++) {
					if((size[t] == 0 && t != firstEmpty) || !fits(c, t)) {continue;}
					out[n++] = (pk << 24) | (k << 16) | mv(WASTE, t, 1);
				}
			}
			if(wa < total) {wa += Math.min(draw, total - wa); k++;}
			else if(!redealt && total > 0 && canRedeal()) {wa = 0; k++; redealt = true;}
			else {break;}
		}
		// Sort by priority, highest first
		for(int i=1; i<n; i++) {int v = out[i], j = i - 1; while(j >= 0 && (out[j] >> 24) < (v >> 24)) {out[j+1] = out[j]; j--;} out[j+1] = v;}
		return(n);
	}
}
