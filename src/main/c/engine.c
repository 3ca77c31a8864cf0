/*
 * The chess engine behind leen.ammeraal.chess.exampleJNI, built into the library "example".
 * Squares are 8 * row + col (0 = a1, 63 = h8). Pieces: pawn 1, knight 2, bishop 4, rook 8,
 * queen 16, king 32, plus 128 for black. A move code holds the to-square in bits 0-5, the
 * from-square in bits 6-11, the captured piece in bits 12-19, the promotion piece in bits 20-27
 * and bit 28 for en passant.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define BLACK 128
#define PAWN 1
#define KNIGHT 2
#define BISHOP 4
#define ROOK 8
#define QUEEN 16
#define KING 32
#define EP_BIT 0x10000000
#define MATE 30000
#define MAXPLY 64
#define MAXGAME 1100
#define INF 32000

typedef struct {
  unsigned char b[64];
  int side;      /* 0 white, 1 black to move */
  int castle;    /* 1 black O-O, 2 black O-O-O, 4 white O-O, 8 white O-O-O */
  int ep;        /* en passant target square, or -1 */
  int draw50;    /* plies since the last capture or pawn move */
  int ksq[2];    /* king squares, -1 when missing */
  uint64_t key;
} Pos;

/* The game: the current position and, before each move played, the position it left. */
static Pos cur;
static Pos hist[MAXGAME];
static int nhist;
static char moveInPgn[16];
static int errorcode;

/* Search state shared with the UI thread. */
static volatile int timeIsUp, searchCancelled;
static volatile int bestMoveGlobal, bestValGlobal, recDepth;
static double oddInterval = 1e6, oddCount;
static int nOddCount;
static int realMoves[MAXGAME], realMoveCount;
static int afterOpening;

static uint64_t zobrist[13][64], zSide, zCastle[16], zEp[8];
static uint64_t rng = 88172645463325252ULL;

static const int knightD[8][2] = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
static const int kingD[8][2] = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
static const int value[33] = {[PAWN] = 100, [KNIGHT] = 320, [BISHOP] = 330, [ROOK] = 500,
                              [QUEEN] = 900, [KING] = 0};

static uint64_t rand64(void) {
  rng ^= rng << 13;
  rng ^= rng >> 7;
  rng ^= rng << 17;
  return rng;
}

static int pieceIndex(int pc) {
  int t = pc & 63, i = 0;
  while (t > 1) {
    t >>= 1;
    i++;
  }
  return 1 + i + ((pc & BLACK) ? 6 : 0);
}

static uint64_t hashPos(const Pos *p) {
  uint64_t k = p->side ? zSide : 0;
  for (int s = 0; s < 64; s++)
    if (p->b[s]) k ^= zobrist[pieceIndex(p->b[s])][s];
  k ^= zCastle[p->castle & 15];
  if (p->ep >= 0) k ^= zEp[p->ep & 7];
  return k;
}

static int onBoard(int r, int c) { return r >= 0 && r < 8 && c >= 0 && c < 8; }

static int colorOf(int pc) { return (pc & BLACK) ? 1 : 0; }

/* Is square sq attacked by side by (0 white, 1 black)? */
static int attacked(const Pos *p, int sq, int by) {
  int r = sq >> 3, c = sq & 7, col = by ? BLACK : 0;
  int pr = by ? r + 1 : r - 1;
  for (int dc = -1; dc <= 1; dc += 2)
    if (onBoard(pr, c + dc) && p->b[pr * 8 + c + dc] == (PAWN | col)) return 1;
  for (int i = 0; i < 8; i++) {
    int nr = r + knightD[i][0], nc = c + knightD[i][1];
    if (onBoard(nr, nc) && p->b[nr * 8 + nc] == (KNIGHT | col)) return 1;
    nr = r + kingD[i][0];
    nc = c + kingD[i][1];
    if (onBoard(nr, nc) && p->b[nr * 8 + nc] == (KING | col)) return 1;
  }
  for (int i = 0; i < 8; i++) {
    int slider = (i & 1) ? BISHOP : ROOK;
    int nr = r + kingD[i][0], nc = c + kingD[i][1];
    while (onBoard(nr, nc)) {
      int pc = p->b[nr * 8 + nc];
      if (pc) {
        if ((pc & BLACK) == col && ((pc & 63) == slider || (pc & 63) == QUEEN)) return 1;
        break;
      }
      nr += kingD[i][0];
      nc += kingD[i][1];
    }
  }
  return 0;
}

static int inCheck(const Pos *p, int side) {
  return p->ksq[side] >= 0 && attacked(p, p->ksq[side], side ^ 1);
}

/* Kings and key from the board, after edits or a load. */
static void derive(Pos *p) {
  p->ksq[0] = p->ksq[1] = -1;
  for (int s = 0; s < 64; s++)
    if ((p->b[s] & 63) == KING) p->ksq[colorOf(p->b[s])] = s;
  p->key = hashPos(p);
}

static int addMove(int *list, int n, const Pos *p, int from, int to, int flags) {
  list[n] = to | (from << 6) | (p->b[to] << 12) | flags;
  return n + 1;
}

static int addPawnMove(int *list, int n, const Pos *p, int from, int to) {
  if ((to >> 3) == 0 || (to >> 3) == 7) {
    int col = p->side ? BLACK : 0;
    static const int promos[4] = {QUEEN, ROOK, BISHOP, KNIGHT};
    for (int i = 0; i < 4; i++) n = addMove(list, n, p, from, to, (promos[i] | col) << 20);
    return n;
  }
  return addMove(list, n, p, from, to, 0);
}

/* Pseudo-legal moves of the side to move; capturesOnly for the quiescence search. */
static int genMoves(const Pos *p, int *list, int capturesOnly) {
  int n = 0, us = p->side, col = us ? BLACK : 0;
  for (int s = 0; s < 64; s++) {
    int pc = p->b[s];
    if (!pc || (pc & BLACK) != col) continue;
    int r = s >> 3, c = s & 7, t = pc & 63;
    if (t == PAWN) {
      int dir = us ? -1 : 1, nr = r + dir;
      if (!onBoard(nr, c)) continue;
      int last = nr == 0 || nr == 7;
      if (!p->b[nr * 8 + c] && (!capturesOnly || last)) {
        n = addPawnMove(list, n, p, s, nr * 8 + c);
        int start = us ? 6 : 1;
        if (r == start && !capturesOnly && !p->b[(nr + dir) * 8 + c])
          n = addMove(list, n, p, s, (nr + dir) * 8 + c, 0);
      }
      for (int dc = -1; dc <= 1; dc += 2) {
        if (!onBoard(nr, c + dc)) continue;
        int to = nr * 8 + c + dc, target = p->b[to];
        if (target && (target & BLACK) != col) n = addPawnMove(list, n, p, s, to);
        else if (!target && to == p->ep)
          list[n++] = to | (s << 6) | ((PAWN | (col ^ BLACK)) << 12) | EP_BIT;
      }
    } else if (t == KNIGHT || t == KING) {
      const int (*d)[2] = t == KNIGHT ? knightD : kingD;
      for (int i = 0; i < 8; i++) {
        int nr = r + d[i][0], nc = c + d[i][1];
        if (!onBoard(nr, nc)) continue;
        int target = p->b[nr * 8 + nc];
        if (target ? (target & BLACK) != col : !capturesOnly) n = addMove(list, n, p, s, nr * 8 + nc, 0);
      }
    } else {
      for (int i = 0; i < 8; i++) {
        if ((t == ROOK && (i & 1)) || (t == BISHOP && !(i & 1))) continue;
        int nr = r + kingD[i][0], nc = c + kingD[i][1];
        while (onBoard(nr, nc)) {
          int target = p->b[nr * 8 + nc];
          if (target) {
            if ((target & BLACK) != col) n = addMove(list, n, p, s, nr * 8 + nc, 0);
            break;
          }
          if (!capturesOnly) n = addMove(list, n, p, s, nr * 8 + nc, 0);
          nr += kingD[i][0];
          nc += kingD[i][1];
        }
      }
    }
  }
  if (capturesOnly) return n;
  /* Castling: king and rook at home, the squares between empty, no square the king crosses
     attacked. */
  int home = us ? 60 : 4, them = us ^ 1, king = KING | col, rook = ROOK | col;
  int shortRight = us ? 1 : 4, longRight = us ? 2 : 8;
  if (p->b[home] == king && !attacked(p, home, them)) {
    if ((p->castle & shortRight) && p->b[home + 3] == rook && !p->b[home + 1] && !p->b[home + 2]
        && !attacked(p, home + 1, them) && !attacked(p, home + 2, them))
      n = addMove(list, n, p, home, home + 2, 0);
    if ((p->castle & longRight) && p->b[home - 4] == rook && !p->b[home - 1] && !p->b[home - 2]
        && !p->b[home - 3] && !attacked(p, home - 1, them) && !attacked(p, home - 2, them))
      n = addMove(list, n, p, home, home - 2, 0);
  }
  return n;
}

/* Plays m on p without the key; the caller checks that the mover's king is safe. */
static void makeMove(Pos *p, int m) {
  int from = (m >> 6) & 63, to = m & 63, pc = p->b[from], t = pc & 63, us = colorOf(pc);
  p->draw50 = (t == PAWN || p->b[to]) ? 0 : p->draw50 + 1;
  if (t == PAWN && to == p->ep && (from & 7) != (to & 7) && !p->b[to]) p->b[us ? to + 8 : to - 8] = 0;
  p->ep = (t == PAWN && abs(to - from) == 16) ? (from + to) / 2 : -1;
  p->b[to] = pc;
  p->b[from] = 0;
  if (t == PAWN && ((to >> 3) == 0 || (to >> 3) == 7)) {
    int promo = (m >> 20) & 63;
    p->b[to] = (promo ? promo : QUEEN) | (pc & BLACK);
  }
  if (t == KING) {
    p->ksq[us] = to;
    if (to - from == 2) {
      p->b[from + 1] = p->b[from + 3];
      p->b[from + 3] = 0;
    } else if (from - to == 2) {
      p->b[from - 1] = p->b[from - 4];
      p->b[from - 4] = 0;
    }
  }
  for (int i = 0; i < 2; i++) {
    int s = i ? to : from;
    if (s == 4) p->castle &= ~12;
    if (s == 60) p->castle &= ~3;
    if (s == 0) p->castle &= ~8;
    if (s == 7) p->castle &= ~4;
    if (s == 56) p->castle &= ~2;
    if (s == 63) p->castle &= ~1;
  }
  p->side ^= 1;
}

static int legalMoves(const Pos *p, int *list) {
  int pseudo[256], n = genMoves(p, pseudo, 0), k = 0;
  for (int i = 0; i < n; i++) {
    Pos q = *p;
    makeMove(&q, pseudo[i]);
    if (!inCheck(&q, p->side)) list[k++] = pseudo[i];
  }
  return k;
}

static void moveToSan(const Pos *p, int m, char *out) {
  static const char letters[] = "  NBRQK";
  int from = (m >> 6) & 63, to = m & 63, t = p->b[from] & 63, k = 0;
  int capture = p->b[to] || (m & EP_BIT);
  if (t == KING && abs(to - from) == 2) {
    strcpy(out, to > from ? "O-O" : "O-O-O");
    return;
  }
  if (t == PAWN) {
    if (capture) out[k++] = 'a' + (from & 7);
  } else {
    out[k++] = letters[pieceIndex(t)];
    int list[256], n = legalMoves(p, list), sameFile = 0, sameRank = 0, other = 0;
    for (int i = 0; i < n; i++) {
      int f = (list[i] >> 6) & 63;
      if ((list[i] & 63) != to || f == from || (p->b[f] & 63) != t) continue;
      other = 1;
      if ((f & 7) == (from & 7)) sameFile = 1;
      if ((f >> 3) == (from >> 3)) sameRank = 1;
    }
    if (other && (!sameFile || sameRank)) out[k++] = 'a' + (from & 7);
    if (other && sameFile) out[k++] = '1' + (from >> 3);
  }
  if (capture) out[k++] = 'x';
  out[k++] = 'a' + (to & 7);
  out[k++] = '1' + (to >> 3);
  if (t == PAWN && ((to >> 3) == 0 || (to >> 3) == 7)) {
    int promo = (m >> 20) & 63;
    out[k++] = '=';
    out[k++] = letters[pieceIndex(promo ? promo : QUEEN)];
  }
  out[k] = 0;
}

/* The legal move that a SAN token names, or -1. */
static int parseSan(const Pos *p, const char *token) {
  char s[16];
  int len = 0, piece = PAWN, promo = 0, fromFile = -1, fromRank = -1, castle = 0, toSq = -1;
  const char *pieceLetters = "NBRQK";
  for (const char *c = token; *c && len < 15; c++)
    if (!strchr("+#!? ", *c)) s[len++] = *c;
  s[len] = 0;
  if (!strcmp(s, "O-O") || !strcmp(s, "0-0")) castle = 2;
  if (!strcmp(s, "O-O-O") || !strcmp(s, "0-0-0")) castle = -2;
  if (!castle) {
    int start = 0;
    if (len && strchr(pieceLetters, s[0])) piece = 2 << (strchr(pieceLetters, s[0]) - pieceLetters), start = 1;
    if (len > 2 && piece == PAWN && strchr("NBRQ", s[len - 1])) {
      promo = 2 << (strchr(pieceLetters, s[len - 1]) - pieceLetters);
      len -= s[len - 2] == '=' ? 2 : 1;
    }
    if (len - start < 2) return -1;
    int toFile = s[len - 2] - 'a', toRank = s[len - 1] - '1';
    if (toFile < 0 || toFile > 7 || toRank < 0 || toRank > 7) return -1;
    for (int i = start; i < len - 2; i++) {
      if (s[i] >= 'a' && s[i] <= 'h') fromFile = s[i] - 'a';
      else if (s[i] >= '1' && s[i] <= '8') fromRank = s[i] - '1';
      else if (s[i] != 'x' && s[i] != '-') return -1;
    }
    toSq = toRank * 8 + toFile;
  }
  int list[256], n = legalMoves(p, list), found = -1;
  for (int i = 0; i < n; i++) {
    int m = list[i], from = (m >> 6) & 63, to = m & 63, t = p->b[from] & 63;
    if (castle) {
      if (t == KING && to - from == castle) return m;
      continue;
    }
    if (t != piece || to != toSq) continue;
    if ((fromFile >= 0 && (from & 7) != fromFile) || (fromRank >= 0 && (from >> 3) != fromRank)) continue;
    if (((m >> 20) & 63) != (promo ? promo : ((m >> 20) & 63 ? QUEEN : 0))) continue;
    if (found >= 0) return -1;
    found = m;
  }
  return found;
}

static void startPosition(Pos *p) {
  static const unsigned char back[8] = {ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK};
  memset(p->b, 0, 64);
  for (int c = 0; c < 8; c++) {
    p->b[c] = back[c];
    p->b[8 + c] = PAWN;
    p->b[48 + c] = PAWN | BLACK;
    p->b[56 + c] = back[c] | BLACK;
  }
  p->side = 0;
  p->castle = 15;
  p->ep = -1;
  p->draw50 = 0;
  derive(p);
}

/* FEN or EPD: 0 loaded, -1 no position, -2 nothing to read. */
static int loadFen(const char *text, Pos *out) {
  Pos p;
  const char *c = text;
  int r = 7, f = 0;
  memset(&p, 0, sizeof p);
  while (*c == ' ') c++;
  if (!*c) return -2;
  for (; *c && *c != ' '; c++) {
    const char *pl = strchr("PNBRQKpnbrqk", *c);
    if (*c == '/') {
      if (f != 8 || r == 0) return -1;
      r--;
      f = 0;
    } else if (*c >= '1' && *c <= '8') {
      f += *c - '0';
    } else if (pl) {
      if (f > 7) return -1;
      int i = (int) (pl - "PNBRQKpnbrqk");
      p.b[r * 8 + f++] = (1 << (i % 6)) | (i >= 6 ? BLACK : 0);
    } else {
      return -1;
    }
    if (f > 8) return -1;
  }
  if (r != 0 || f != 8) return -1;
  while (*c == ' ') c++;
  if (*c != 'w' && *c != 'b') return -1;
  p.side = *c++ == 'b';
  while (*c == ' ') c++;
  p.ep = -1;
  for (; *c && *c != ' '; c++) {
    if (*c == 'K') p.castle |= 4;
    else if (*c == 'Q') p.castle |= 8;
    else if (*c == 'k') p.castle |= 1;
    else if (*c == 'q') p.castle |= 2;
    else if (*c != '-') return -1;
  }
  while (*c == ' ') c++;
  if (*c >= 'a' && *c <= 'h' && (c[1] == '3' || c[1] == '6')) p.ep = (c[1] - '1') * 8 + (*c - 'a');
  else if (*c && *c != '-') return -1;
  while (*c && *c != ' ') c++;
  p.draw50 = atoi(c);
  if (p.draw50 < 0) p.draw50 = 0;
  derive(&p);
  *out = p;
  return 0;
}

static int insufficient(const Pos *p) {
  int minors[2] = {0, 0}, bishopColors = 0;
  for (int s = 0; s < 64; s++) {
    int t = p->b[s] & 63;
    if (t == PAWN || t == ROOK || t == QUEEN) return 0;
    if (t == KNIGHT || t == BISHOP) minors[colorOf(p->b[s])]++;
    if (t == BISHOP) bishopColors |= 1 << (((s >> 3) + (s & 7)) & 1);
  }
  if (minors[0] + minors[1] <= 1) return 1;
  /* Only bishops, all on squares of one colour. */
  for (int s = 0; s < 64; s++)
    if ((p->b[s] & 63) == KNIGHT) return 0;
  return bishopColors != 3;
}

static int repetitions(void) {
  int count = 0;
  for (int i = nhist - 1; i >= 0 && i >= nhist - cur.draw50; i--)
    if (hist[i].key == cur.key) count++;
  return count;
}

static int endOfGame(void) {
  int list[256];
  return legalMoves(&cur, list) == 0 || insufficient(&cur) || cur.draw50 >= 100 || repetitions() >= 2;
}

/* ---------------------------------------------------------------- search */

typedef struct {
  uint64_t key;
  int move;
  short score;
  signed char depth;
  unsigned char bound;
} TTEntry;

#define TT_SIZE (1 << 20)
#define BOUND_EXACT 1
#define BOUND_LOWER 2
#define BOUND_UPPER 3
static TTEntry tt[TT_SIZE];
static uint64_t pathKeys[MAXGAME + MAXPLY + 64];
static int pathBase, killers[MAXPLY + 64][2], aborted, rootDepth;
static long nodes;

static int centre(int s) {
  int r = s >> 3, c = s & 7;
  int dr = r < 4 ? 3 - r : r - 4, dc = c < 4 ? 3 - c : c - 4;
  return 6 - dr - dc; /* 0 in a corner, 6 in the centre */
}

/* Material and piece placement, from the view of the side to move. */
static int evaluate(const Pos *p) {
  int score[2] = {0, 0}, material[2] = {0, 0}, pawns[2] = {0, 0};
  for (int s = 0; s < 64; s++) {
    int pc = p->b[s];
    if (!pc) continue;
    int t = pc & 63, us = colorOf(pc), rank = us ? 7 - (s >> 3) : s >> 3;
    score[us] += value[t];
    if (t == PAWN) {
      pawns[us]++;
      score[us] += rank * rank * 2 + ((s & 7) >= 2 && (s & 7) <= 5 ? rank * 3 : 0);
    } else if (t != KING) {
      material[us] += value[t];
      score[us] += centre(s) * (t == KNIGHT ? 6 : t == BISHOP ? 4 : t == QUEEN ? 1 : 2);
    }
  }
  int endgame = material[0] + material[1] <= 1800;
  for (int us = 0; us < 2; us++) {
    int k = p->ksq[us];
    if (k < 0) continue;
    score[us] += endgame ? centre(k) * 8 : (((us ? 7 - (k >> 3) : k >> 3) == 0) ? 20 : 0);
    /* A lone king is driven to the edge and the other king comes close. */
    int them = us ^ 1, ok = p->ksq[them];
    if (!material[them] && !pawns[them] && material[us] >= 500 && ok >= 0) {
      int dist = abs((k >> 3) - (ok >> 3)) + abs((k & 7) - (ok & 7));
      score[us] += (6 - centre(ok)) * 30 + (14 - dist) * 10;
    }
  }
  return score[p->side] - score[p->side ^ 1];
}

static int scoreToTT(int s, int ply) { return s > MATE - 200 ? s + ply : s < -MATE + 200 ? s - ply : s; }
static int scoreFromTT(int s, int ply) { return s > MATE - 200 ? s - ply : s < -MATE + 200 ? s + ply : s; }

static int orderScore(const Pos *p, int m, int ttMove, int ply) {
  if (m == ttMove) return 1 << 20;
  int captured = (m >> 12) & 63, promo = (m >> 20) & 63;
  if (captured || promo) return (1 << 16) + value[captured] * 16 + value[promo] - value[p->b[(m >> 6) & 63] & 63] / 16;
  if (m == killers[ply][0] || m == killers[ply][1]) return 1 << 15;
  return centre(m & 63) - centre((m >> 6) & 63);
}

static void pickNext(int *list, int *scores, int i, int n) {
  int best = i;
  for (int j = i + 1; j < n; j++)
    if (scores[j] > scores[best]) best = j;
  int m = list[i], sc = scores[i];
  list[i] = list[best];
  scores[i] = scores[best];
  list[best] = m;
  scores[best] = sc;
}

static int stopNow(void) {
  if ((++nodes & 1023) == 0 && timeIsUp && rootDepth > 1) aborted = 1;
  return aborted;
}

static int quiesce(const Pos *p, int alpha, int beta, int ply) {
  if (stopNow()) return 0;
  int stand = evaluate(p);
  if (stand >= beta || ply >= MAXPLY + 60) return stand;
  if (stand > alpha) alpha = stand;
  int list[256], scores[256], n = genMoves(p, list, 1);
  for (int i = 0; i < n; i++) scores[i] = orderScore(p, list[i], 0, 0);
  for (int i = 0; i < n; i++) {
    pickNext(list, scores, i, n);
    Pos q = *p;
    makeMove(&q, list[i]);
    if (inCheck(&q, p->side)) continue;
    int sc = -quiesce(&q, -beta, -alpha, ply + 1);
    if (aborted) return 0;
    if (sc >= beta) return sc;
    if (sc > alpha) alpha = sc;
  }
  return alpha;
}

static int isRepeated(const Pos *p, int ply) {
  int idx = pathBase + ply;
  for (int i = idx - 2; i >= 0 && i >= idx - p->draw50; i -= 2)
    if (pathKeys[i] == p->key) return 1;
  return 0;
}

static int search(Pos *p, int depth, int alpha, int beta, int ply, int *bestOut, int allowNull) {
  p->key = hashPos(p);
  pathKeys[pathBase + ply] = p->key;
  if (ply && (isRepeated(p, ply) || p->draw50 >= 100)) return 0;
  int check = inCheck(p, p->side);
  if (check) depth++;
  if (depth <= 0 || ply >= MAXPLY) return quiesce(p, alpha, beta, ply);
  if (stopNow()) return 0;
  TTEntry *e = &tt[p->key & (TT_SIZE - 1)];
  int ttMove = 0;
  if (e->key == p->key) {
    ttMove = e->move;
    int s = scoreFromTT(e->score, ply);
    if (ply && e->depth >= depth
        && (e->bound == BOUND_EXACT || (e->bound == BOUND_LOWER && s >= beta) || (e->bound == BOUND_UPPER && s <= alpha)))
      return s;
  }
  /* Null move: with pieces on the board, a position still good after passing is cut. */
  if (allowNull && ply && !check && depth >= 3 && beta < MATE - 200) {
    int pieces = 0;
    for (int s = 0; s < 64; s++)
      if (p->b[s] && colorOf(p->b[s]) == p->side && (p->b[s] & 63) != PAWN && (p->b[s] & 63) != KING) pieces++;
    if (pieces && evaluate(p) >= beta) {
      Pos q = *p;
      q.side ^= 1;
      q.ep = -1;
      q.draw50 = 0;
      int sc = -search(&q, depth - 3, -beta, -beta + 1, ply + 1, NULL, 0);
      if (aborted) return 0;
      if (sc >= beta) return beta;
    }
  }
  int list[256], scores[256], n = genMoves(p, list, 0), legal = 0, best = -INF, bestMove = 0, oldAlpha = alpha;
  for (int i = 0; i < n; i++) scores[i] = orderScore(p, list[i], ttMove, ply);
  for (int i = 0; i < n; i++) {
    pickNext(list, scores, i, n);
    int m = list[i];
    Pos q = *p;
    makeMove(&q, m);
    if (inCheck(&q, p->side)) continue;
    legal++;
    int sc;
    if (legal == 1) {
      sc = -search(&q, depth - 1, -beta, -alpha, ply + 1, NULL, 1);
    } else {
      sc = -search(&q, depth - 1, -alpha - 1, -alpha, ply + 1, NULL, 1);
      if (!aborted && sc > alpha && sc < beta) sc = -search(&q, depth - 1, -beta, -alpha, ply + 1, NULL, 1);
    }
    if (aborted) return 0;
    if (sc > best) {
      best = sc;
      bestMove = m;
      if (sc > alpha) {
        alpha = sc;
        if (bestOut) *bestOut = m;
        if (alpha >= beta) {
          if (!((m >> 12) & 255) && m != killers[ply][0]) {
            killers[ply][1] = killers[ply][0];
            killers[ply][0] = m;
          }
          break;
        }
      }
    }
  }
  if (!legal) return check ? -(MATE - ply) : 0;
  e->key = p->key;
  e->move = bestMove;
  e->score = (short) scoreToTT(best, ply);
  e->depth = (signed char) depth;
  e->bound = best >= beta ? BOUND_LOWER : best > oldAlpha ? BOUND_EXACT : BOUND_UPPER;
  return best;
}

/* ---------------------------------------------------------------- opening book */

static const char *bookLines[] = {
  "e4 e5 Nf3 Nc6 Bb5 a6 Ba4 Nf6 O-O Be7",
  "e4 e5 Nf3 Nc6 Bc4 Bc5 c3 Nf6 d4 exd4",
  "e4 e5 Nf3 Nf6 Nxe5 d6 Nf3 Nxe4 d4 d5",
  "e4 c5 Nf3 d6 d4 cxd4 Nxd4 Nf6 Nc3 a6",
  "e4 c5 Nf3 Nc6 d4 cxd4 Nxd4 Nf6 Nc3 e5",
  "e4 e6 d4 d5 Nc3 Nf6 Bg5 Be7 e5 Nfd7",
  "e4 c6 d4 d5 Nc3 dxe4 Nxe4 Bf5 Ng3 Bg6",
  "d4 d5 c4 e6 Nc3 Nf6 Bg5 Be7 e3 O-O",
  "d4 d5 c4 c6 Nf3 Nf6 Nc3 dxc4 a4 Bf5",
  "d4 Nf6 c4 e6 Nc3 Bb4 e3 O-O Bd3 d5",
  "d4 Nf6 c4 g6 Nc3 Bg7 e4 d6 Nf3 O-O",
  "c4 e5 Nc3 Nf6 Nf3 Nc6 g3 d5 cxd5 Nxd5",
  "Nf3 d5 g3 Nf6 Bg2 e6 O-O Be7 d3 O-O",
};
#define NBOOK (int) (sizeof bookLines / sizeof bookLines[0])
#define BOOKPLY 10
static int bookMoves[NBOOK][BOOKPLY], bookLength[NBOOK];
static uint64_t bookKeys[NBOOK][BOOKPLY];

static void buildBook(void) {
  for (int i = 0; i < NBOOK; i++) {
    Pos p;
    char token[16];
    const char *c = bookLines[i];
    startPosition(&p);
    bookLength[i] = 0;
    while (*c && bookLength[i] < BOOKPLY) {
      int k = 0;
      while (*c == ' ') c++;
      while (*c && *c != ' ' && k < 15) token[k++] = *c++;
      token[k] = 0;
      int m = parseSan(&p, token);
      if (m < 0) break;
      bookKeys[i][bookLength[i]] = p.key;
      bookMoves[i][bookLength[i]++] = m;
      makeMove(&p, m);
      p.key = hashPos(&p);
    }
  }
  afterOpening = 0;
}

/* A book move for the game's moves and the position on the board, or 0. */
static int bookMove(void) {
  int n = realMoveCount, candidates[NBOOK], count = 0;
  if (n >= BOOKPLY || (n > 0 && realMoves[0] == 0)) return 0;
  for (int i = 0; i < NBOOK; i++) {
    int j = 0;
    while (j < n && (realMoves[j] & 0xfff) == (bookMoves[i][j] & 0xfff)) j++;
    if (j == n && n < bookLength[i] && bookKeys[i][n] == cur.key) candidates[count++] = bookMoves[i][n];
  }
  return count ? candidates[rand64() % count] : 0;
}

/* ---------------------------------------------------------------- machine move */

static void publish(int move, int score, int depth8) {
  bestValGlobal = score;
  recDepth = depth8;
  bestMoveGlobal = move;
}

static void think(void) {
  Pos root = cur;
  int list[256], n = legalMoves(&root, list);
  if (!n) return;
  if (!afterOpening) {
    int m = bookMove();
    if (m) {
      publish(m, 20, 16);
      return;
    }
    afterOpening = 1;
  }
  nOddCount++;
  if (nOddCount >= oddCount + oddInterval) {
    oddCount += oddInterval;
    publish(list[rand64() % n], 4711, 0);
    return;
  }
  for (int i = 0; i < nhist && i < MAXGAME; i++) pathKeys[i] = hist[i].key;
  pathBase = nhist;
  memset(killers, 0, sizeof killers);
  aborted = 0;
  nodes = 0;
  for (rootDepth = 1; rootDepth <= MAXPLY - 4; rootDepth++) {
    int best = 0;
    Pos p = root;
    int score = search(&p, rootDepth, -INF, INF, 0, &best, 0);
    if (aborted) break;
    publish(best, score, rootDepth * 8);
    if (n == 1 || timeIsUp || (abs(score) > MATE - 200 && MATE - abs(score) <= rootDepth)) break;
  }
}

/* ---------------------------------------------------------------- JNI */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_leen_ammeraal_chess_exampleJNI_##name

static void clearRecord(void) { nhist = 0; }

JNI(void, initmain)(JNIEnv *env, jclass cls) {
  rng ^= (uint64_t) time(NULL) << 20;
  uint64_t seed = rng;
  rng = 0x9E3779B97F4A7C15ULL;
  for (int i = 0; i < 13; i++)
    for (int s = 0; s < 64; s++) zobrist[i][s] = rand64();
  zSide = rand64();
  for (int i = 0; i < 16; i++) zCastle[i] = rand64();
  for (int i = 0; i < 8; i++) zEp[i] = rand64();
  rng = seed;
  startPosition(&cur);
  clearRecord();
  buildBook();
}

JNI(void, initgame)(JNIEnv *env, jclass cls) {
  afterOpening = 0;
  memset(tt, 0, sizeof tt);
  bestMoveGlobal = bestValGlobal = recDepth = 0;
}

JNI(void, initbb)(JNIEnv *env, jclass cls) {
  memset(cur.b, 0, 64);
  cur.ep = -1;
  cur.draw50 = 0;
  derive(&cur);
  clearRecord();
}

JNI(void, reset1)(JNIEnv *env, jclass cls, jboolean resetState) {
  if (resetState) {
    startPosition(&cur);
    clearRecord();
    return;
  }
  /* The en passant square stays only while the pawn that passed it stands beside it. */
  if (cur.ep >= 0 && cur.b[cur.side ? cur.ep + 8 : cur.ep - 8] != (PAWN | (cur.side ? 0 : BLACK))) cur.ep = -1;
  derive(&cur);
}

JNI(void, setPieceOnSquare)(JNIEnv *env, jclass cls, jint square, jint piece) {
  if (square < 0 || square > 63) return;
  cur.b[square] = (unsigned char) piece;
  derive(&cur);
}

JNI(jint, getPieceOnSquare)(JNIEnv *env, jclass cls, jint square) {
  return square < 0 || square > 63 ? 0 : cur.b[square];
}

JNI(jboolean, getBlackToMove)(JNIEnv *env, jclass cls) { return cur.side == 1; }

JNI(void, setBlackToMove)(JNIEnv *env, jclass cls, jboolean b) {
  cur.side = b ? 1 : 0;
  derive(&cur);
}

/* Castling rights, and 0x10 while an en passant capture is possible. */
JNI(jint, getFlags1)(JNIEnv *env, jclass cls) { return cur.castle | (cur.ep >= 0 ? 0x10 : 0); }

JNI(void, setFlags1)(JNIEnv *env, jclass cls, jint flags) {
  cur.castle = flags & 15;
  if (!(flags & 0x10)) cur.ep = -1;
  derive(&cur);
}

JNI(jboolean, wInCheck)(JNIEnv *env, jclass cls) { return inCheck(&cur, 0); }

JNI(jboolean, bInCheck)(JNIEnv *env, jclass cls) { return inCheck(&cur, 1); }

JNI(jintArray, generateLegalMoves)(JNIEnv *env, jclass cls) {
  int list[256], n = legalMoves(&cur, list);
  jintArray result = (*env)->NewIntArray(env, n);
  (*env)->SetIntArrayRegion(env, result, 0, n, list);
  return result;
}

/* Plays the legal move with the code's squares (and promotion piece); 1 when there is none. */
JNI(jint, doMove1)(JNIEnv *env, jclass cls, jint code) {
  int list[256], n = legalMoves(&cur, list), move = 0;
  for (int i = 0; i < n; i++) {
    int promo = (code >> 20) & 63;
    if ((list[i] & 0xfff) == (code & 0xfff) && ((list[i] >> 20) & 63) == (promo ? promo : (list[i] >> 20) & 63 ? QUEEN : 0))
      move = list[i];
  }
  if (nhist < MAXGAME) hist[nhist++] = cur;
  if (!move) {
    strcpy(moveInPgn, "?");
    errorcode = 1;
    return errorcode;
  }
  moveToSan(&cur, move, moveInPgn);
  makeMove(&cur, move);
  cur.key = hashPos(&cur);
  errorcode = 0;
  return 0;
}

/* Takes back the last move: from the record, or from the code after a restore. */
JNI(void, undoMove1)(JNIEnv *env, jclass cls, jint code, jint flags) {
  if (nhist > 0) {
    cur = hist[--nhist];
    return;
  }
  int from = (code >> 6) & 63, to = code & 63, pc = cur.b[to], col = pc & BLACK;
  if (!pc) return;
  cur.b[from] = (code >> 20) & 63 ? PAWN | col : pc;
  cur.b[to] = (code & EP_BIT) ? 0 : (code >> 12) & 255;
  if (code & EP_BIT) cur.b[col ? to + 8 : to - 8] = PAWN | (col ^ BLACK);
  if ((pc & 63) == KING && abs(to - from) == 2) {
    int rookFrom = to > from ? from + 3 : from - 4, rookTo = to > from ? from + 1 : from - 1;
    cur.b[rookFrom] = cur.b[rookTo];
    cur.b[rookTo] = 0;
  }
  cur.side = col ? 1 : 0;
  cur.ep = (code & EP_BIT) ? to : -1;
  cur.draw50 = 0;
  derive(&cur);
}

JNI(jstring, moveInPgn_1get)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, moveInPgn); }

JNI(jint, errorcodefromdomove_1get)(JNIEnv *env, jclass cls) { return errorcode; }

JNI(jint, loadPos1)(JNIEnv *env, jclass cls, jstring text) {
  if (!text) return -2;
  const char *s = (*env)->GetStringUTFChars(env, text, NULL);
  Pos p;
  int result = loadFen(s, &p);
  (*env)->ReleaseStringUTFChars(env, text, s);
  if (result == 0) {
    cur = p;
    clearRecord();
  }
  return result;
}

JNI(jint, parsePgn)(JNIEnv *env, jclass cls, jstring token) {
  if (!token) return -1;
  const char *s = (*env)->GetStringUTFChars(env, token, NULL);
  int m = parseSan(&cur, s);
  (*env)->ReleaseStringUTFChars(env, token, s);
  return m;
}

JNI(jint, getNDraw50)(JNIEnv *env, jclass cls) { return cur.draw50; }

JNI(jint, repetition1)(JNIEnv *env, jclass cls) { return repetitions(); }

JNI(jboolean, insufficientMaterial)(JNIEnv *env, jclass cls) { return insufficient(&cur); }

JNI(jboolean, endOfGame_1get)(JNIEnv *env, jclass cls) { return endOfGame(); }

JNI(void, freshHashKey)(JNIEnv *env, jclass cls) { derive(&cur); }

JNI(void, clearHash)(JNIEnv *env, jclass cls) {
  clearRecord();
  memset(tt, 0, sizeof tt);
}

JNI(void, setrealmovesn)(JNIEnv *env, jclass cls, jint n) {
  realMoveCount = n < 0 ? 0 : n > MAXGAME ? MAXGAME : n;
}

JNI(void, setrealmoveselt)(JNIEnv *env, jclass cls, jint i, jint move) {
  if (i >= 0 && i < MAXGAME) realMoves[i] = move;
}

JNI(void, buildOpeningsBook)(JNIEnv *env, jclass cls) { buildBook(); }

JNI(jboolean, getAfterOpening)(JNIEnv *env, jclass cls) { return afterOpening != 0; }

JNI(void, machineMove1)(JNIEnv *env, jclass cls) {
  timeIsUp = 0;
  searchCancelled = 0;
  publish(0, 0, 0);
  think();
}

JNI(jint, bestMoveGlobal_1get)(JNIEnv *env, jclass cls) { return bestMoveGlobal; }

JNI(jint, bestValGlobal_1get)(JNIEnv *env, jclass cls) { return bestValGlobal; }

JNI(jint, recDepth_1get)(JNIEnv *env, jclass cls) { return recDepth; }

JNI(void, timeIsUp_1set)(JNIEnv *env, jclass cls, jboolean value) { timeIsUp = value; }

JNI(void, oddInterval_1set)(JNIEnv *env, jclass cls, jdouble value) { oddInterval = value; }

JNI(void, oddCount_1set)(JNIEnv *env, jclass cls, jdouble value) { oddCount = value; }

JNI(void, nOddCount_1set)(JNIEnv *env, jclass cls, jint value) { nOddCount = value; }

JNI(void, cleanUp)(JNIEnv *env, jclass cls) {
  timeIsUp = 1;
  searchCancelled = 1;
}

JNI(jboolean, searchCancelled_1get)(JNIEnv *env, jclass cls) { return searchCancelled != 0; }
