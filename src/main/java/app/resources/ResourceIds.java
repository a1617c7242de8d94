/*
 * Holds two kinds of fixed data: int position constants and int arrays of ids, with no methods and
 * no per-instance state. A caller pairs one array with a position constant, as in
 * ATTRS_44[ATTR_INDEX_...], to pick a single id out of a set. Nothing in the class records which
 * constant belongs to which array, so that pairing lives entirely in the calling code. The int
 * constants are compile-time constants that get copied into each caller when it is compiled, while
 * the arrays are shared objects read at run time. Arrays declared final keep their reference
 * fixed, but any code can still write to their elements.
 */
package app.resources;

// Attribute id sets for styled views and the indices of single attributes within them.
public final class ResourceIds {
    /**
     * Each ATTR_INDEX value is a zero-based position into one of the ATTRS arrays below. It is a
     * compile-time constant, so callers keep the number they were compiled with. If a value here
     * changes, every class that reads it must be recompiled, or it will go on using the old
     * position against the new array.
     */
    public static final int ATTR_INDEX_1 = 6;
    public static final int ATTR_INDEX_2 = 10;
    public static final int ATTR_INDEX_3 = 11;
    public static final int ATTR_INDEX_4 = 12;
    public static final int ATTR_INDEX_5 = 13;
    public static final int ATTR_INDEX_6 = 14;
    public static final int ATTR_INDEX_7 = 15;
    public static final int ATTR_INDEX_8 = 16;
    public static final int ATTR_INDEX_9 = 17;
    public static final int ATTR_INDEX_10 = 18;
    public static final int ATTR_INDEX_11 = 19;
    public static final int ATTR_INDEX_12 = 20;
    /**
     * A new run begins here at 0 and climbs by one through 10, after the previous run stopped at
     * 20. The restarts to 0 are the only visible boundary between groups. They suggest the
     * constants on either side are positions in different arrays, but the code never says which
     * array each group belongs to.
     */
    public static final int ATTR_INDEX_13 = 0;
    public static final int ATTR_INDEX_14 = 1;
    public static final int ATTR_INDEX_15 = 2;
    public static final int ATTR_INDEX_16 = 3;
    public static final int ATTR_INDEX_17 = 4;
    public static final int ATTR_INDEX_18 = 5;
    public static final int ATTR_INDEX_19 = 6;
    public static final int ATTR_INDEX_20 = 7;
    public static final int ATTR_INDEX_21 = 8;
    public static final int ATTR_INDEX_22 = 9;
    public static final int ATTR_INDEX_23 = 10;
    /**
     * The value 8 breaks the climbing run that reached 10 just above it. Equal values are allowed:
     * ATTR_INDEX_21 is also 8, and ATTR_INDEX_1 and ATTR_INDEX_19 are both 6. Two equal constants
     * land on the same id only when they are used with the same array, so they cannot be swapped
     * for one another without checking which array each caller indexes.
     */
    public static final int ATTR_INDEX_24 = 8;
    public static final int ATTR_INDEX_25 = 11;
    public static final int ATTR_INDEX_26 = 12;
    public static final int ATTR_INDEX_27 = 13;
    public static final int ATTR_INDEX_28 = 14;
    public static final int ATTR_INDEX_29 = 15;
    public static final int ATTR_INDEX_30 = 16;
    public static final int ATTR_INDEX_31 = 17;
    public static final int ATTR_INDEX_32 = 18;
    public static final int ATTR_INDEX_33 = 19;
    public static final int ATTR_INDEX_34 = 20;
    public static final int ATTR_INDEX_35 = 21;
    public static final int ATTR_INDEX_36 = 22;
    public static final int ATTR_INDEX_37 = 23;
    public static final int ATTR_INDEX_38 = 24;
    public static final int ATTR_INDEX_39 = 25;
    public static final int ATTR_INDEX_40 = 26;
    public static final int ATTR_INDEX_41 = 27;
    public static final int ATTR_INDEX_42 = 28;
    public static final int ATTR_INDEX_43 = 29;
    public static final int ATTR_INDEX_44 = 30;
    public static final int ATTR_INDEX_45 = 31;
    public static final int ATTR_INDEX_46 = 32;
    public static final int ATTR_INDEX_47 = 33;
    public static final int ATTR_INDEX_48 = 34;
    public static final int ATTR_INDEX_49 = 35;
    /**
     * A 7 sits between 35 and 36 here. Adjacent constants therefore need not point into the same
     * array, and a maintainer cannot infer a constant's array from its neighbours.
     */
    public static final int ATTR_INDEX_50 = 7;
    public static final int ATTR_INDEX_51 = 36;
    public static final int ATTR_INDEX_52 = 37;
    /**
     * Positions can be skipped: this run goes 36, 37, 39, with no constant for 38. Not every slot
     * of the matching array has a named position, so an unnamed slot can only be reached with a
     * literal index.
     */
    public static final int ATTR_INDEX_53 = 39;
    public static final int ATTR_INDEX_54 = 40;
    public static final int ATTR_INDEX_55 = 41;
    /**
     * Here seven constants run from 0 to 6. With an array of at least seven elements, the highest
     * of them, 6, reads the seventh id.
     */
    public static final int ATTR_INDEX_56 = 0;
    public static final int ATTR_INDEX_57 = 1;
    public static final int ATTR_INDEX_58 = 2;
    public static final int ATTR_INDEX_59 = 3;
    public static final int ATTR_INDEX_60 = 4;
    public static final int ATTR_INDEX_61 = 5;
    public static final int ATTR_INDEX_62 = 6;
    /**
     * This is a two-constant run, 0 and 1, which only fits an array of at least two elements.
     */
    public static final int ATTR_INDEX_63 = 0;
    public static final int ATTR_INDEX_64 = 1;
    /**
     * The run 0, 1, 2 ends with a jump to 10, so the matching array must hold at least 11 elements
     * for ATTR_INDEX_68 to stay in bounds.
     */
    public static final int ATTR_INDEX_65 = 0;
    public static final int ATTR_INDEX_66 = 1;
    public static final int ATTR_INDEX_67 = 2;
    public static final int ATTR_INDEX_68 = 10;
    public static final int ATTR_INDEX_69 = 0;
    public static final int ATTR_INDEX_70 = 1;
    public static final int ATTR_INDEX_71 = 0;
    public static final int ATTR_INDEX_72 = 1;
    public static final int ATTR_INDEX_73 = 2;
    public static final int ATTR_INDEX_74 = 3;
    public static final int ATTR_INDEX_75 = 4;
    public static final int ATTR_INDEX_76 = 5;
    public static final int ATTR_INDEX_77 = 6;
    public static final int ATTR_INDEX_78 = 7;
    public static final int ATTR_INDEX_79 = 8;
    public static final int ATTR_INDEX_80 = 9;
    public static final int ATTR_INDEX_81 = 10;
    /**
     * The value 9 repeats a position already named by ATTR_INDEX_80, inside a run that reached 10.
     * Equal numbers like these mean the same slot only within one array.
     */
    public static final int ATTR_INDEX_82 = 9;
    public static final int ATTR_INDEX_83 = 11;
    public static final int ATTR_INDEX_84 = 12;
    /**
     * The run jumps from 12 to 15 and 16, leaving 13 and 14 unnamed.
     */
    public static final int ATTR_INDEX_85 = 15;
    public static final int ATTR_INDEX_86 = 16;
    /**
     * Two zeros in a row mean two separate groups. Each group names only the first slot of its own
     * array, so ATTR_INDEX_87 and ATTR_INDEX_88 read the same id only if they are used with the
     * same array.
     */
    public static final int ATTR_INDEX_87 = 0;
    public static final int ATTR_INDEX_88 = 0;
    public static final int ATTR_INDEX_89 = 1;
    public static final int ATTR_INDEX_90 = 0;
    public static final int ATTR_INDEX_91 = 1;
    public static final int ATTR_INDEX_92 = 2;
    public static final int ATTR_INDEX_93 = 0;
    public static final int ATTR_INDEX_94 = 1;
    public static final int ATTR_INDEX_95 = 2;
    public static final int ATTR_INDEX_96 = 0;
    public static final int ATTR_INDEX_97 = 1;
    public static final int ATTR_INDEX_98 = 2;
    public static final int ATTR_INDEX_99 = 3;
    public static final int ATTR_INDEX_100 = 4;
    public static final int ATTR_INDEX_101 = 5;
    public static final int ATTR_INDEX_102 = 6;
    public static final int ATTR_INDEX_103 = 7;
    public static final int ATTR_INDEX_104 = 8;
    public static final int ATTR_INDEX_105 = 9;
    public static final int ATTR_INDEX_106 = 10;
    public static final int ATTR_INDEX_107 = 11;
    public static final int ATTR_INDEX_108 = 12;
    public static final int ATTR_INDEX_109 = 13;
    public static final int ATTR_INDEX_110 = 14;
    public static final int ATTR_INDEX_111 = 15;
    public static final int ATTR_INDEX_112 = 16;
    /**
     * The run jumps from 16 to 19 and 20, skipping 17 and 18.
     */
    public static final int ATTR_INDEX_113 = 19;
    public static final int ATTR_INDEX_114 = 20;
    public static final int ATTR_INDEX_115 = 0;
    public static final int ATTR_INDEX_116 = 1;
    public static final int ATTR_INDEX_117 = 2;
    /**
     * This group starts at 1 rather than 0, so if it is one run, the first element of its array
     * has no named position.
     */
    public static final int ATTR_INDEX_118 = 1;
    public static final int ATTR_INDEX_119 = 2;
    public static final int ATTR_INDEX_120 = 3;
    public static final int ATTR_INDEX_121 = 4;
    /**
     * The run skips 5 and goes on from 6 to 9.
     */
    public static final int ATTR_INDEX_122 = 6;
    public static final int ATTR_INDEX_123 = 7;
    public static final int ATTR_INDEX_124 = 8;
    public static final int ATTR_INDEX_125 = 9;
    public static final int ATTR_INDEX_126 = 0;
    public static final int ATTR_INDEX_127 = 1;
    public static final int ATTR_INDEX_128 = 2;
    public static final int ATTR_INDEX_129 = 3;
    public static final int ATTR_INDEX_130 = 4;
    public static final int ATTR_INDEX_131 = 5;
    public static final int ATTR_INDEX_132 = 6;
    public static final int ATTR_INDEX_133 = 7;
    public static final int ATTR_INDEX_134 = 8;
    public static final int ATTR_INDEX_135 = 9;
    public static final int ATTR_INDEX_136 = 0;
    public static final int ATTR_INDEX_137 = 1;
    public static final int ATTR_INDEX_138 = 2;
    public static final int ATTR_INDEX_139 = 0;
    public static final int ATTR_INDEX_140 = 1;
    public static final int ATTR_INDEX_141 = 0;
    public static final int ATTR_INDEX_142 = 1;
    public static final int ATTR_INDEX_143 = 0;
    public static final int ATTR_INDEX_144 = 1;
    public static final int ATTR_INDEX_145 = 2;
    public static final int ATTR_INDEX_146 = 0;
    public static final int ATTR_INDEX_147 = 1;
    /**
     * This 1 follows another 1 directly, so ATTR_INDEX_147 and ATTR_INDEX_148 belong to different
     * runs.
     */
    public static final int ATTR_INDEX_148 = 1;
    public static final int ATTR_INDEX_149 = 2;
    public static final int ATTR_INDEX_150 = 0;
    public static final int ATTR_INDEX_151 = 1;
    public static final int ATTR_INDEX_152 = 2;
    public static final int ATTR_INDEX_153 = 3;
    public static final int ATTR_INDEX_154 = 4;
    public static final int ATTR_INDEX_155 = 0;
    public static final int ATTR_INDEX_156 = 1;
    public static final int ATTR_INDEX_157 = 2;
    public static final int ATTR_INDEX_158 = 3;
    public static final int ATTR_INDEX_159 = 4;
    /**
     * A lone 0 followed by another 0 means ATTR_INDEX_160 stands by itself, naming only slot 0.
     */
    public static final int ATTR_INDEX_160 = 0;
    public static final int ATTR_INDEX_161 = 0;
    public static final int ATTR_INDEX_162 = 1;
    public static final int ATTR_INDEX_163 = 2;
    public static final int ATTR_INDEX_164 = 3;
    public static final int ATTR_INDEX_165 = 4;
    public static final int ATTR_INDEX_166 = 5;
    public static final int ATTR_INDEX_167 = 6;
    public static final int ATTR_INDEX_168 = 7;
    public static final int ATTR_INDEX_169 = 8;
    public static final int ATTR_INDEX_170 = 9;
    public static final int ATTR_INDEX_171 = 10;
    public static final int ATTR_INDEX_172 = 11;
    public static final int ATTR_INDEX_173 = 12;
    public static final int ATTR_INDEX_174 = 13;
    /**
     * Four zeros in a row, ATTR_INDEX_175 to ATTR_INDEX_178, each name the first slot of their own
     * array. The last of them then opens a run that continues up to 9.
     */
    public static final int ATTR_INDEX_175 = 0;
    public static final int ATTR_INDEX_176 = 0;
    public static final int ATTR_INDEX_177 = 0;
    public static final int ATTR_INDEX_178 = 0;
    public static final int ATTR_INDEX_179 = 1;
    public static final int ATTR_INDEX_180 = 2;
    public static final int ATTR_INDEX_181 = 3;
    public static final int ATTR_INDEX_182 = 4;
    public static final int ATTR_INDEX_183 = 5;
    public static final int ATTR_INDEX_184 = 6;
    public static final int ATTR_INDEX_185 = 7;
    public static final int ATTR_INDEX_186 = 8;
    public static final int ATTR_INDEX_187 = 9;
    public static final int ATTR_INDEX_188 = 0;
    public static final int ATTR_INDEX_189 = 1;
    public static final int ATTR_INDEX_190 = 2;
    public static final int ATTR_INDEX_191 = 3;
    public static final int ATTR_INDEX_192 = 4;
    public static final int ATTR_INDEX_193 = 5;
    public static final int ATTR_INDEX_194 = 6;
    public static final int ATTR_INDEX_195 = 7;
    public static final int ATTR_INDEX_196 = 0;
    public static final int ATTR_INDEX_197 = 1;
    public static final int ATTR_INDEX_198 = 2;
    public static final int ATTR_INDEX_199 = 3;
    public static final int ATTR_INDEX_200 = 4;
    public static final int ATTR_INDEX_201 = 5;
    public static final int ATTR_INDEX_202 = 6;
    public static final int ATTR_INDEX_203 = 7;
    public static final int ATTR_INDEX_204 = 8;
    public static final int ATTR_INDEX_205 = 9;
    public static final int ATTR_INDEX_206 = 10;
    /**
     * The run jumps 10, 12, 14, skipping 11 and 13.
     */
    public static final int ATTR_INDEX_207 = 12;
    public static final int ATTR_INDEX_208 = 14;
    /**
     * A 1 appears without a 0 in front of it, and two zeros follow. This supports pairing each
     * constant with its array at the call site rather than by where it sits in this list.
     */
    public static final int ATTR_INDEX_209 = 1;
    public static final int ATTR_INDEX_210 = 0;
    public static final int ATTR_INDEX_211 = 0;
    public static final int ATTR_INDEX_212 = 1;
    public static final int ATTR_INDEX_213 = 2;
    public static final int ATTR_INDEX_214 = 3;
    public static final int ATTR_INDEX_215 = 4;
    public static final int ATTR_INDEX_216 = 5;
    public static final int ATTR_INDEX_217 = 6;
    public static final int ATTR_INDEX_218 = 7;
    public static final int ATTR_INDEX_219 = 8;
    /**
     * This 0 interrupts a run that climbs from 0 to 8 and then resumes at 9.
     */
    public static final int ATTR_INDEX_220 = 0;
    public static final int ATTR_INDEX_221 = 9;
    public static final int ATTR_INDEX_222 = 10;
    public static final int ATTR_INDEX_223 = 11;
    public static final int ATTR_INDEX_224 = 12;
    public static final int ATTR_INDEX_225 = 13;
    public static final int ATTR_INDEX_226 = 14;
    public static final int ATTR_INDEX_227 = 15;
    public static final int ATTR_INDEX_228 = 16;
    public static final int ATTR_INDEX_229 = 17;
    public static final int ATTR_INDEX_230 = 18;
    public static final int ATTR_INDEX_231 = 19;
    public static final int ATTR_INDEX_232 = 20;
    public static final int ATTR_INDEX_233 = 21;
    /**
     * A 3 sits inside the long climbing run, which carries on at 22 on the next line.
     */
    public static final int ATTR_INDEX_234 = 3;
    public static final int ATTR_INDEX_235 = 22;
    public static final int ATTR_INDEX_236 = 23;
    public static final int ATTR_INDEX_237 = 24;
    public static final int ATTR_INDEX_238 = 25;
    public static final int ATTR_INDEX_239 = 26;
    public static final int ATTR_INDEX_240 = 27;
    public static final int ATTR_INDEX_241 = 28;
    public static final int ATTR_INDEX_242 = 29;
    public static final int ATTR_INDEX_243 = 30;
    public static final int ATTR_INDEX_244 = 31;
    public static final int ATTR_INDEX_245 = 32;
    /**
     * A 1 interrupts the run between 32 and 33.
     */
    public static final int ATTR_INDEX_246 = 1;
    public static final int ATTR_INDEX_247 = 33;
    public static final int ATTR_INDEX_248 = 34;
    public static final int ATTR_INDEX_249 = 35;
    public static final int ATTR_INDEX_250 = 36;
    public static final int ATTR_INDEX_251 = 37;
    public static final int ATTR_INDEX_252 = 38;
    public static final int ATTR_INDEX_253 = 39;
    public static final int ATTR_INDEX_254 = 40;
    public static final int ATTR_INDEX_255 = 41;
    public static final int ATTR_INDEX_256 = 42;
    public static final int ATTR_INDEX_257 = 43;
    public static final int ATTR_INDEX_258 = 44;
    public static final int ATTR_INDEX_259 = 45;
    public static final int ATTR_INDEX_260 = 46;
    /**
     * The value 11 interrupts the run between 46 and 47. Position 11 is also named by
     * ATTR_INDEX_3, ATTR_INDEX_25, ATTR_INDEX_83 and others, each presumably against its own
     * array.
     */
    public static final int ATTR_INDEX_261 = 11;
    public static final int ATTR_INDEX_262 = 47;
    public static final int ATTR_INDEX_263 = 48;
    public static final int ATTR_INDEX_264 = 49;
    public static final int ATTR_INDEX_265 = 50;
    public static final int ATTR_INDEX_266 = 51;
    public static final int ATTR_INDEX_267 = 52;
    public static final int ATTR_INDEX_268 = 53;
    public static final int ATTR_INDEX_269 = 54;
    public static final int ATTR_INDEX_270 = 55;
    public static final int ATTR_INDEX_271 = 56;
    /**
     * The value 2 interrupts the run, and the run resumes at 59, leaving 57 and 58 unnamed.
     */
    public static final int ATTR_INDEX_272 = 2;
    public static final int ATTR_INDEX_273 = 59;
    public static final int ATTR_INDEX_274 = 60;
    public static final int ATTR_INDEX_275 = 61;
    public static final int ATTR_INDEX_276 = 62;
    public static final int ATTR_INDEX_277 = 63;
    public static final int ATTR_INDEX_278 = 64;
    public static final int ATTR_INDEX_279 = 65;
    /**
     * This is the largest position in the class, 66. It is in bounds only for an array of at least
     * 67 elements. Used with ATTRS_2, which has one element, or with ATTRS_4, which has none, it
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int ATTR_INDEX_280 = 66;
    /**
     * The last sixteen constants do not climb in order: 0, 1, 2, 8, 4, 5, 4, 2, 5, 6, 0, 7, 1, 9,
     * 2, 3. They repeat 0, 1, 2, 4 and 5, so they cannot be read as one run, and each must be
     * matched to its array by whoever uses it.
     */
    public static final int ATTR_INDEX_281 = 0;
    public static final int ATTR_INDEX_282 = 1;
    public static final int ATTR_INDEX_283 = 2;
    public static final int ATTR_INDEX_284 = 8;
    public static final int ATTR_INDEX_285 = 4;
    public static final int ATTR_INDEX_286 = 5;
    public static final int ATTR_INDEX_287 = 4;
    public static final int ATTR_INDEX_288 = 2;
    public static final int ATTR_INDEX_289 = 5;
    public static final int ATTR_INDEX_290 = 6;
    public static final int ATTR_INDEX_291 = 0;
    public static final int ATTR_INDEX_292 = 7;
    public static final int ATTR_INDEX_293 = 1;
    public static final int ATTR_INDEX_294 = 9;
    public static final int ATTR_INDEX_295 = 2;
    public static final int ATTR_INDEX_296 = 3;
    /**
     * Each ATTRS array is an ordered set of ids, and a position constant selects one element. This
     * array has 29 elements, so the valid positions are 0 to 28, and it is written in strictly
     * ascending order. The id 0x7f040161 sits at position 12 here but at position 0 in ATTRS_43
     * and position 1 in ATTRS_44. A position is therefore tied to one array and cannot be reused
     * with another. Because the reference is final but the elements are not, a write into this
     * array is seen by every reader.
     */
    public static final int[] ATTRS_1 = {0x7f040044, 0x7f04004b, 0x7f04004c, 0x7f0400fc, 0x7f0400fd, 0x7f0400fe, 0x7f0400ff, 0x7f040100, 0x7f040101, 0x7f040127, 0x7f04013f, 0x7f040140, 0x7f040161, 0x7f0401cf, 0x7f0401d6, 0x7f0401dc, 0x7f0401dd, 0x7f0401e1, 0x7f0401ed, 0x7f040204, 0x7f04027a, 0x7f0402d8, 0x7f04030b, 0x7f04031e, 0x7f04031f, 0x7f0403bb, 0x7f0403bf, 0x7f040436, 0x7f040443};
    /**
     * A one-element array, so only position 0 is valid. The same single id is also the first
     * element of ATTRS_40, ATTRS_65 and ATTRS_96.
     */
    public static final int[] ATTRS_2 = {0x10100b3};
    /**
     * Another one-element array. Its id is also the first element of ATTRS_25, which continues
     * with 0x1010140.
     */
    public static final int[] ATTRS_3 = {0x101013f};
    /**
     * An empty array, with length 0. Any index into it throws ArrayIndexOutOfBoundsException, and
     * a loop over it runs zero times.
     */
    public static final int[] ATTRS_4 = {};
    /**
     * This array shares its first two ids, in the same order, with ATTRS_1. So positions 0 and 1
     * give the same ids in both arrays, but from position 2 onward they differ: 0x7f0400c0 here
     * against 0x7f04004c there.
     */
    public static final int[] ATTRS_5 = {0x7f040044, 0x7f04004b, 0x7f0400c0, 0x7f0401cf, 0x7f0403bf, 0x7f040443};
    public static final int[] ATTRS_6 = {0x7f04017b, 0x7f0401f3};
    public static final int[] ATTRS_7 = {0x10100f2, 0x7f04007e, 0x7f04007f, 0x7f04026f, 0x7f040270, 0x7f0402d4, 0x7f040351, 0x7f040355};
    /**
     * ATTRS_116 has exactly the same six ids in the same order. The two are still separate array
     * objects, so a write into one does not change the other, and any position constant gives the
     * same id in both only while neither has been modified.
     */
    public static final int[] ATTRS_8 = {0x101011c, 0x1010194, 0x1010195, 0x1010196, 0x101030c, 0x101030d};
    /**
     * 0x1010199 is at position 1 here, at position 0 in ATTRS_10 and ATTRS_117, and 0x10100d0 is
     * at position 0.
     */
    public static final int[] ATTRS_9 = {0x10100d0, 0x1010199};
    public static final int[] ATTRS_10 = {0x1010199, 0x1010449, 0x101044a, 0x101044b};
    public static final int[] ATTRS_11 = {0x10100d4, 0x101048f, 0x1010540, 0x7f040161, 0x7f04017c, 0x7f040265, 0x7f040266, 0x7f0403b1};
    public static final int[] ATTRS_12 = {0x7f0403ab, 0x7f0403ac, 0x7f0403ae, 0x7f0403af};
    public static final int[] ATTRS_13 = {0x7f040260, 0x7f040261, 0x7f040262};
    public static final int[] ATTRS_14 = {0x1010119, 0x7f040368, 0x7f040434, 0x7f040435};
    public static final int[] ATTRS_15 = {0x1010142, 0x7f040430, 0x7f040431, 0x7f040432};
    public static final int[] ATTRS_16 = {0x1010034, 0x101016d, 0x101016e, 0x101016f, 0x1010170, 0x1010392, 0x1010393};
    /**
     * This array has 22 elements, valid positions 0 to 21. Its last four ids, 0x7f0401ba,
     * 0x7f0401c3, 0x7f0403ef and 0x7f040420, also close ATTRS_123, but at positions 18 to 21 here
     * and 12 to 15 there.
     */
    public static final int[] ATTRS_17 = {0x1010034, 0x7f04003e, 0x7f04003f, 0x7f040040, 0x7f040041, 0x7f040042, 0x7f04014c, 0x7f04014d, 0x7f04014e, 0x7f04014f, 0x7f040151, 0x7f040152, 0x7f040153, 0x7f040154, 0x7f040165, 0x7f04019b, 0x7f0401ba, 0x7f0401c3, 0x7f04021f, 0x7f040268, 0x7f0403ef, 0x7f040420};
    /**
     * This is a long array, valid up to its last element, and the position constants in the 40s to
     * 60s fit within it. 0x10100ae is at position 1 here, while ATTRS_86 holds the same id at
     * position 0.
     */
    public static final int[] ATTRS_18 = {0x1010057, 0x10100ae, 0x7f040000, 0x7f040001, 0x7f040002, 0x7f040003, 0x7f040004, 0x7f040005, 0x7f040006, 0x7f040007, 0x7f040008, 0x7f040009, 0x7f04000a, 0x7f04000b, 0x7f04000c, 0x7f04000e, 0x7f04000f, 0x7f040010, 0x7f040011, 0x7f040012, 0x7f040013, 0x7f040014, 0x7f040015, 0x7f040016, 0x7f040017, 0x7f040018, 0x7f040019, 0x7f04001a, 0x7f04001b, 0x7f04001c, 0x7f04001d, 0x7f04001e, 0x7f04001f, 0x7f040020, 0x7f040025, 0x7f040028, 0x7f040029, 0x7f04002a, 0x7f04002b, 0x7f04003d, 0x7f040065, 0x7f040077, 0x7f040078, 0x7f040079, 0x7f04007a, 0x7f04007b, 0x7f040080, 0x7f040081, 0x7f040092, 0x7f04009c, 0x7f0400cd, 0x7f0400ce, 0x7f0400cf, 0x7f0400d1, 0x7f0400d2, 0x7f0400d3, 0x7f0400d4, 0x7f0400e5, 0x7f0400e7, 0x7f0400f1, 0x7f04010b, 0x7f040136, 0x7f04013b, 0x7f04013c, 0x7f040142, 0x7f040147, 0x7f040158, 0x7f040159, 0x7f04015d, 0x7f04015e, 0x7f040160, 0x7f0401dc, 0x7f0401eb, 0x7f04026b, 0x7f04026c, 0x7f04026d, 0x7f04026e, 0x7f040271, 0x7f040272, 0x7f040273, 0x7f040274, 0x7f040275, 0x7f040276, 0x7f040277, 0x7f040278, 0x7f040279, 0x7f0402f3, 0x7f0402f4, 0x7f0402f5, 0x7f04030a, 0x7f04030c, 0x7f040323, 0x7f040325, 0x7f040326, 0x7f040327, 0x7f040337, 0x7f04033c, 0x7f04033e, 0x7f04033f, 0x7f040361, 0x7f040362, 0x7f0403cb, 0x7f040406, 0x7f040408, 0x7f040409, 0x7f04040a, 0x7f04040c, 0x7f04040d, 0x7f04040e, 0x7f04040f, 0x7f040415, 0x7f040416, 0x7f040445, 0x7f040446, 0x7f040448, 0x7f040449, 0x7f040469, 0x7f040473, 0x7f040474, 0x7f040475, 0x7f040476, 0x7f040477, 0x7f040478, 0x7f040479, 0x7f04047a, 0x7f04047b, 0x7f04047c};
    public static final int[] ATTRS_19 = {0x7f040045, 0x7f04004f, 0x7f040050, 0x7f040052, 0x7f040053, 0x7f040054, 0x7f0401de, 0x7f0401df, 0x7f0402aa, 0x7f0402df, 0x7f040467, 0x7f040468};
    public static final int[] ATTRS_20 = {0x1010139, 0x7f0401d4, 0x7f0401ee, 0x7f0402b5, 0x7f040349, 0x7f04034b, 0x7f040451, 0x7f040454, 0x7f040456};
    public static final int[] ATTRS_21 = {0x7f04004d, 0x7f040161, 0x7f04018d, 0x7f04018e, 0x7f04018f, 0x7f040190, 0x7f040191, 0x7f0401d7, 0x7f0402d7, 0x7f0402ec, 0x7f0402ee, 0x7f0402ef};
    public static final int[] ATTRS_22 = {0x1010140, 0x7f0401fe};
    public static final int[] ATTRS_23 = {0x101011f, 0x1010120, 0x1010440, 0x7f04004d, 0x7f04005b, 0x7f04005c, 0x7f04005d, 0x7f04005e, 0x7f04005f, 0x7f040061, 0x7f040062, 0x7f040063, 0x7f0401ca, 0x7f04027f, 0x7f040280, 0x7f040281, 0x7f0402ec, 0x7f0402ee, 0x7f0402ef, 0x7f0402f2, 0x7f040342, 0x7f040345};
    public static final int[] ATTRS_24 = {0x7f04002f};
    public static final int[] ATTRS_25 = {0x101013f, 0x1010140, 0x7f040084, 0x7f040085, 0x7f040086, 0x7f040088, 0x7f040089, 0x7f04008a, 0x7f040102, 0x7f040103, 0x7f040105, 0x7f040106, 0x7f040108};
    public static final int[] ATTRS_26 = {0x1010034, 0x1010095, 0x1010098, 0x10100ab, 0x101011f, 0x101014f, 0x10101e5, 0x7f040095, 0x7f040096, 0x7f04009a, 0x7f04009b, 0x7f04009d, 0x7f04009e, 0x7f04009f, 0x7f0400a1, 0x7f0400a2, 0x7f0400a3, 0x7f0400a4, 0x7f0400a5, 0x7f0400a6, 0x7f0400a7, 0x7f0400ac, 0x7f0400ad, 0x7f0400ae, 0x7f0400b0, 0x7f0400b9, 0x7f0400ba, 0x7f0400bb, 0x7f0400bc, 0x7f0400bd, 0x7f0400be, 0x7f0400bf, 0x7f040171, 0x7f0401d5, 0x7f0401e2, 0x7f0401e7, 0x7f04032e, 0x7f040342, 0x7f040345, 0x7f04034d, 0x7f040417, 0x7f040421};
    public static final int[] ATTRS_27 = {0x7f040094, 0x7f0400a8, 0x7f0400a9, 0x7f0400aa, 0x7f040340, 0x7f040356, 0x7f040358};
    public static final int[] ATTRS_28 = {0x7f0401ef, 0x7f0401f1, 0x7f0401f2};
    public static final int[] ATTRS_29 = {0x7f0400b5, 0x7f0400b8};
    public static final int[] ATTRS_30 = {0x7f0400b6, 0x7f04029e, 0x7f040341};
    public static final int[] ATTRS_31 = {0x7f0400c4, 0x7f0400c5, 0x7f0400c6, 0x7f040109, 0x7f04017e, 0x7f04017f, 0x7f040180, 0x7f040181, 0x7f040182, 0x7f040183, 0x7f040184, 0x7f040185, 0x7f04018c, 0x7f0401c5, 0x7f0402ad, 0x7f040332, 0x7f040334, 0x7f0403b2, 0x7f040436, 0x7f040438, 0x7f040439, 0x7f040440, 0x7f040444};
    public static final int[] ATTRS_32 = {0x7f040228, 0x7f040229};
    public static final int[] ATTRS_33 = {0x10101a5, 0x101031f, 0x1010647, 0x7f040030, 0x7f04021b};
    public static final int[] ATTRS_34 = {0x1010107, 0x7f04007c, 0x7f040082, 0x7f040083};
    /**
     * ATTRS_38 begins with the same thirteen ids, positions 0 to 12, but then inserts 0x10101b5
     * and 0x10101b6. So 0x101031f is at position 13 here and 15 there. ATTRS_38 also lacks the
     * final 0x7f04046a.
     */
    public static final int[] ATTRS_35 = {0x10100c4, 0x10100d0, 0x10100dc, 0x10100f4, 0x10100f5, 0x10100f7, 0x10100f8, 0x10100f9, 0x10100fa, 0x101011f, 0x1010120, 0x101013f, 0x1010140, 0x101031f, 0x1010320, 0x1010321, 0x1010322, 0x1010323, 0x1010324, 0x1010325, 0x1010326, 0x1010327, 0x1010328, 0x10103b5, 0x10103b6, 0x10103fa, 0x1010440, 0x7f040034, 0x7f040056, 0x7f040057, 0x7f040058, 0x7f04008d, 0x7f0400f8, 0x7f04014b, 0x7f0401a6, 0x7f0401a7, 0x7f0401a8, 0x7f0401a9, 0x7f0401aa, 0x7f0401ab, 0x7f0401ac, 0x7f0401ad, 0x7f0401ae, 0x7f0401af, 0x7f0401b0, 0x7f0401b1, 0x7f0401b2, 0x7f0401b4, 0x7f0401b5, 0x7f0401b6, 0x7f0401b7, 0x7f0401b8, 0x7f04022a, 0x7f04022b, 0x7f04022c, 0x7f04022d, 0x7f04022e, 0x7f04022f, 0x7f040230, 0x7f040231, 0x7f040232, 0x7f040233, 0x7f040234, 0x7f040235, 0x7f040236, 0x7f040237, 0x7f040238, 0x7f040239, 0x7f04023a, 0x7f04023b, 0x7f04023c, 0x7f04023d, 0x7f04023e, 0x7f04023f, 0x7f040240, 0x7f040241, 0x7f040242, 0x7f040243, 0x7f040244, 0x7f040245, 0x7f040246, 0x7f040247, 0x7f040248, 0x7f040249, 0x7f04024a, 0x7f04024b, 0x7f04024c, 0x7f04024d, 0x7f04024e, 0x7f04024f, 0x7f040250, 0x7f040251, 0x7f040252, 0x7f040253, 0x7f040255, 0x7f040256, 0x7f040257, 0x7f040258, 0x7f040259, 0x7f04025a, 0x7f04025b, 0x7f04025c, 0x7f0402ce, 0x7f0402cf, 0x7f0402fb, 0x7f040303, 0x7f04045a, 0x7f04045c, 0x7f04046a};
    /**
     * This shares many ids with ATTRS_35 but starts differently after position 0: 0x10100d5 to
     * 0x10100d9 follow 0x10100c4 here. Shared ids therefore sit at different positions in the two
     * arrays.
     */
    public static final int[] ATTRS_36 = {0x10100c4, 0x10100d5, 0x10100d6, 0x10100d7, 0x10100d8, 0x10100d9, 0x10100dc, 0x101011f, 0x1010120, 0x101013f, 0x1010140, 0x10103b3, 0x10103b4, 0x1010440, 0x7f040056, 0x7f040057, 0x7f040058, 0x7f04008d, 0x7f0400f5, 0x7f0400f8, 0x7f0401a6, 0x7f0401a7, 0x7f0401a8, 0x7f0401a9, 0x7f0401aa, 0x7f0401ab, 0x7f0401ac, 0x7f0401ad, 0x7f0401ae, 0x7f0401af, 0x7f0401b0, 0x7f0401b1, 0x7f0401b2, 0x7f0401b4, 0x7f0401b5, 0x7f0401b6, 0x7f0401b7, 0x7f0401b8, 0x7f040222, 0x7f04022a, 0x7f04022b, 0x7f04022c, 0x7f04022d, 0x7f04022e, 0x7f04022f, 0x7f040230, 0x7f040231, 0x7f040232, 0x7f040233, 0x7f040234, 0x7f040235, 0x7f040236, 0x7f040237, 0x7f040238, 0x7f040239, 0x7f04023a, 0x7f04023b, 0x7f04023c, 0x7f04023d, 0x7f04023e, 0x7f04023f, 0x7f040240, 0x7f040241, 0x7f040242, 0x7f040243, 0x7f040244, 0x7f040245, 0x7f040246, 0x7f040247, 0x7f040248, 0x7f040249, 0x7f04024a, 0x7f04024b, 0x7f04024c, 0x7f04024d, 0x7f04024e, 0x7f04024f, 0x7f040250, 0x7f040251, 0x7f040252, 0x7f040253, 0x7f040255, 0x7f040256, 0x7f040257, 0x7f040258, 0x7f040259, 0x7f04025a, 0x7f04025b, 0x7f04025c, 0x7f04025f};
    public static final int[] ATTRS_37 = {0x7f0400fa, 0x7f040308};
    /**
     * This has the same ids as ATTRS_35 plus three more and minus its last one. Every id after
     * position 12 is shifted, so a position constant meant for ATTRS_35 reads a different id here.
     */
    public static final int[] ATTRS_38 = {0x10100c4, 0x10100d0, 0x10100dc, 0x10100f4, 0x10100f5, 0x10100f7, 0x10100f8, 0x10100f9, 0x10100fa, 0x101011f, 0x1010120, 0x101013f, 0x1010140, 0x10101b5, 0x10101b6, 0x101031f, 0x1010320, 0x1010321, 0x1010322, 0x1010323, 0x1010324, 0x1010325, 0x1010326, 0x1010327, 0x1010328, 0x10103b5, 0x10103b6, 0x10103fa, 0x1010440, 0x7f040034, 0x7f040056, 0x7f040057, 0x7f040058, 0x7f04008d, 0x7f0400f8, 0x7f040135, 0x7f04014b, 0x7f0401a6, 0x7f0401a7, 0x7f0401a8, 0x7f0401a9, 0x7f0401aa, 0x7f0401ab, 0x7f0401ac, 0x7f0401ad, 0x7f0401ae, 0x7f0401af, 0x7f0401b0, 0x7f0401b1, 0x7f0401b2, 0x7f0401b4, 0x7f0401b5, 0x7f0401b6, 0x7f0401b7, 0x7f0401b8, 0x7f04022a, 0x7f04022b, 0x7f04022c, 0x7f04022d, 0x7f04022e, 0x7f04022f, 0x7f040230, 0x7f040231, 0x7f040232, 0x7f040233, 0x7f040234, 0x7f040235, 0x7f040236, 0x7f040237, 0x7f040238, 0x7f040239, 0x7f04023a, 0x7f04023b, 0x7f04023c, 0x7f04023d, 0x7f04023e, 0x7f04023f, 0x7f040240, 0x7f040241, 0x7f040242, 0x7f040243, 0x7f040244, 0x7f040245, 0x7f040246, 0x7f040247, 0x7f040248, 0x7f040249, 0x7f04024a, 0x7f04024b, 0x7f04024c, 0x7f04024d, 0x7f04024e, 0x7f04024f, 0x7f040250, 0x7f040251, 0x7f040252, 0x7f040253, 0x7f040255, 0x7f040256, 0x7f040257, 0x7f040258, 0x7f040259, 0x7f04025a, 0x7f04025b, 0x7f04025c, 0x7f0402ce, 0x7f0402cf, 0x7f0402fb, 0x7f040303, 0x7f04045a, 0x7f04045c};
    public static final int[] ATTRS_39 = {0x7f04021a, 0x7f0403b0};
    /**
     * The id at position 0 is the single id of ATTRS_2, so position 0 gives the same id in both
     * arrays.
     */
    public static final int[] ATTRS_40 = {0x10100b3, 0x7f040225, 0x7f040226, 0x7f040227, 0x7f040254, 0x7f04025d, 0x7f04025e};
    public static final int[] ATTRS_41 = {0x7f04003c, 0x7f040121, 0x7f040122, 0x7f040123, 0x7f040124, 0x7f040125, 0x7f040126, 0x7f040128, 0x7f040129};
    public static final int[] ATTRS_42 = {0x7f040039, 0x7f04003a, 0x7f040055, 0x7f0400cc, 0x7f040150, 0x7f0401c9, 0x7f040360, 0x7f040424};
    /**
     * A one-element array holding 0x7f040161, the id that also appears in ATTRS_1, ATTRS_11,
     * ATTRS_21, ATTRS_44, ATTRS_46, ATTRS_71, ATTRS_94, ATTRS_96 and ATTRS_113.
     */
    public static final int[] ATTRS_43 = {0x7f040161};
    /**
     * 0x7f040161 is at position 1 here, one slot after where it sits in ATTRS_43. Using that
     * array's position 0 here would read 0x7f0400c3 instead.
     */
    public static final int[] ATTRS_44 = {0x7f0400c3, 0x7f040161, 0x7f040186, 0x7f0401d5, 0x7f04034d, 0x7f040352};
    /**
     * ATTRS_47 holds only this array's first id, so position 0 matches across the two, and
     * position 1 exists only here.
     */
    public static final int[] ATTRS_45 = {0x7f040059, 0x7f04005a};
    public static final int[] ATTRS_46 = {0x101000e, 0x7f04004d, 0x7f04004e, 0x7f040064, 0x7f040161, 0x7f040171, 0x7f040192, 0x7f040193, 0x7f0401d5, 0x7f0401e0, 0x7f0402ac, 0x7f04031c, 0x7f04032e, 0x7f040342, 0x7f040345, 0x7f04034d, 0x7f040463};
    public static final int[] ATTRS_47 = {0x7f040059};
    public static final int[] ATTRS_48 = {0x7f04020f, 0x7f040269};
    public static final int[] ATTRS_49 = {0x7f0401bb, 0x7f0401bc, 0x7f0401bd, 0x7f0401be, 0x7f0401bf, 0x7f0401c0, 0x7f0401c1};
    public static final int[] ATTRS_50 = {0x1010532, 0x1010533, 0x101053f, 0x101056f, 0x1010570, 0x7f0401b9, 0x7f0401c2, 0x7f0401c3, 0x7f0401c4, 0x7f040461};
    public static final int[] ATTRS_51 = {0x1010109, 0x1010200, 0x7f0401c6};
    /**
     * ATTRS_53 drops the middle id, so 0x10100d1 is at position 2 here but position 1 there, while
     * position 0 is the same in both.
     */
    public static final int[] ATTRS_52 = {0x1010003, 0x10100d0, 0x10100d1};
    public static final int[] ATTRS_53 = {0x1010003, 0x10100d1};
    public static final int[] ATTRS_54 = {0x101019d, 0x101019e, 0x10101a1, 0x10101a2, 0x10101a3, 0x10101a4, 0x1010201, 0x101020b, 0x1010510, 0x1010511, 0x1010512, 0x1010513};
    public static final int[] ATTRS_55 = {0x10101a5, 0x1010514};
    public static final int[] ATTRS_56 = {0x7f040032, 0x7f040076, 0x7f04010a, 0x7f04011e, 0x7f0402ea, 0x7f04032f, 0x7f040330, 0x7f040331, 0x7f04046c};
    public static final int[] ATTRS_57 = {0x7f04027f, 0x7f040280, 0x7f040281, 0x7f0402ec, 0x7f0402ee, 0x7f0402ef, 0x7f0402f2};
    /**
     * From position 1 onward this array holds the same eleven ids as ATTRS_129, in the same order.
     * A position p in ATTRS_129 therefore corresponds to p + 1 here, so the two arrays cannot
     * share position constants.
     */
    public static final int[] ATTRS_58 = {0x101031f, 0x1010320, 0x1010321, 0x1010322, 0x1010323, 0x1010324, 0x1010325, 0x1010326, 0x1010327, 0x1010328, 0x10103fa, 0x1010440, 0x7f040120, 0x7f0401c8, 0x7f0402ce, 0x7f0402d0, 0x7f04045a, 0x7f04045c};
    /**
     * ATTRS_61 has the same length, 20, and the same first sixteen ids. The last four then shift:
     * 0x7f04046e is at position 16 here and at position 17 there, and 0x7f040471 exists only here.
     */
    public static final int[] ATTRS_59 = {0x101031f, 0x1010322, 0x1010323, 0x1010324, 0x1010325, 0x1010326, 0x1010327, 0x1010328, 0x10103fa, 0x1010440, 0x7f040120, 0x7f0401c8, 0x7f0402ce, 0x7f0402d0, 0x7f04045a, 0x7f04045c, 0x7f04046e, 0x7f04046f, 0x7f040470, 0x7f040471};
    public static final int[] ATTRS_60 = {0x7f040120, 0x7f04014b, 0x7f0401c8, 0x7f040218, 0x7f0402d0, 0x7f0402fb, 0x7f0402fd, 0x7f0402fe, 0x7f0402ff, 0x7f040300, 0x7f040359, 0x7f04045a};
    /**
     * This shares positions 0 to 15 with ATTRS_59. 0x7f04046d at position 16 is found only here.
     */
    public static final int[] ATTRS_61 = {0x101031f, 0x1010322, 0x1010323, 0x1010324, 0x1010325, 0x1010326, 0x1010327, 0x1010328, 0x10103fa, 0x1010440, 0x7f040120, 0x7f0401c8, 0x7f0402ce, 0x7f0402d0, 0x7f04045a, 0x7f04045c, 0x7f04046d, 0x7f04046e, 0x7f04046f, 0x7f040470};
    public static final int[] ATTRS_62 = {0x7f0401c8, 0x7f0402d0, 0x7f0402d1, 0x7f0402d2, 0x7f0402e1, 0x7f0402e3, 0x7f0402e4, 0x7f04045e, 0x7f04045f, 0x7f040460};
    public static final int[] ATTRS_63 = {0x10100c4, 0x10100f4, 0x10100f5, 0x10100f7, 0x10100f8, 0x10100f9, 0x10100fa, 0x10103b5, 0x10103b6, 0x7f040056, 0x7f040057, 0x7f040058, 0x7f04008d, 0x7f0400f8, 0x7f04022a, 0x7f04022b, 0x7f04022c, 0x7f04022d, 0x7f04022e, 0x7f04022f, 0x7f040230, 0x7f040231, 0x7f040232, 0x7f040233, 0x7f040234, 0x7f040235, 0x7f040236, 0x7f040237, 0x7f040238, 0x7f040239, 0x7f04023a, 0x7f04023b, 0x7f04023c, 0x7f04023d, 0x7f04023e, 0x7f04023f, 0x7f040240, 0x7f040241, 0x7f040242, 0x7f040243, 0x7f040244, 0x7f040245, 0x7f040246, 0x7f040247, 0x7f040248, 0x7f04024a, 0x7f04024b, 0x7f04024c, 0x7f04024d, 0x7f04024e, 0x7f04024f, 0x7f040250, 0x7f040251, 0x7f040252, 0x7f040253, 0x7f040255, 0x7f040256, 0x7f040257, 0x7f040258, 0x7f040259, 0x7f04025a, 0x7f04025b, 0x7f04025c, 0x7f0402ab, 0x7f0402af, 0x7f0402b4, 0x7f0402b8};
    public static final int[] ATTRS_64 = {0x10100af, 0x10100c4, 0x1010126, 0x1010127, 0x1010128, 0x7f040140, 0x7f040145, 0x7f0402b0, 0x7f04034c};
    public static final int[] ATTRS_65 = {0x10100b3, 0x10100f4, 0x10100f5, 0x1010181};
    public static final int[] ATTRS_66 = {0x7f0401ec, 0x7f0401f0};
    public static final int[] ATTRS_67 = {0x10102ac, 0x10102ad};
    public static final int[] ATTRS_68 = {0x7f040046, 0x7f040047, 0x7f040048, 0x7f040049};
    public static final int[] ATTRS_69 = {0x7f040282, 0x7f040283, 0x7f040284, 0x7f040285, 0x7f040286, 0x7f040287};
    public static final int[] ATTRS_70 = {0x1010220, 0x7f040353, 0x7f040354};
    public static final int[] ATTRS_71 = {0x10100d4, 0x10101b7, 0x10101b8, 0x10101b9, 0x10101ba, 0x10101e5, 0x7f04004d, 0x7f04004e, 0x7f040112, 0x7f040161, 0x7f0401e1, 0x7f0401e3, 0x7f0401e4, 0x7f0401e5, 0x7f0401e8, 0x7f0401e9, 0x7f04032e, 0x7f040342, 0x7f040345, 0x7f0403b3, 0x7f0403b4};
    public static final int[] ATTRS_72 = {0x7f040093, 0x7f040340, 0x7f040358};
    public static final int[] ATTRS_73 = {0x101020d, 0x7f04012a, 0x7f04012b, 0x7f04012c, 0x7f04012d, 0x7f0402de, 0x7f040324, 0x7f04047d, 0x7f04047e, 0x7f04047f};
    public static final int[] ATTRS_74 = {0x10101b7, 0x10101b8, 0x10101b9, 0x10101ba, 0x7f0401fc, 0x7f040208, 0x7f040209, 0x7f040210, 0x7f040211, 0x7f040215};
    public static final int[] ATTRS_75 = {0x10101e5, 0x7f040087, 0x7f040095, 0x7f040097, 0x7f040098, 0x7f040099, 0x7f04009a, 0x7f04032e, 0x7f040342, 0x7f040345, 0x7f0403ad, 0x7f0403b3, 0x7f0403b4};
    /**
     * 0x7f040464 is at position 2 here, at position 1 in ATTRS_78, and at position 0 in ATTRS_120.
     * The same id needs a different position constant in each of the three arrays.
     */
    public static final int[] ATTRS_76 = {0x7f040082, 0x7f04008c, 0x7f040464};
    public static final int[] ATTRS_77 = {0x7f040141, 0x7f040143, 0x7f040144, 0x7f040146, 0x7f040220};
    public static final int[] ATTRS_78 = {0x7f040082, 0x7f040464};
    /**
     * These two ids also appear, next to each other and in this order, near the end of ATTRS_23,
     * ATTRS_26, ATTRS_46, ATTRS_71, ATTRS_75, ATTRS_96, ATTRS_110 and ATTRS_125. Their positions
     * differ from array to array.
     */
    public static final int[] ATTRS_79 = {0x7f040342, 0x7f040345};
    /**
     * ATTRS_81 differs only at position 0. Positions 1 and 2 give the same ids in both arrays.
     */
    public static final int[] ATTRS_80 = {0x10104b6, 0x101057f, 0x7f040268};
    public static final int[] ATTRS_81 = {0x1010034, 0x101057f, 0x7f040268};
    public static final int[] ATTRS_82 = {0x7f0400b7, 0x7f040219};
    public static final int[] ATTRS_83 = {0x7f04027b, 0x7f04027d, 0x7f0402d7, 0x7f0403bc, 0x7f040437};
    public static final int[] ATTRS_84 = {0x101000e, 0x10100d0, 0x1010194, 0x10101de, 0x10101df, 0x10101e0};
    public static final int[] ATTRS_85 = {0x1010002, 0x101000e, 0x10100d0, 0x1010106, 0x1010194, 0x10101de, 0x10101df, 0x10101e1, 0x10101e2, 0x10101e3, 0x10101e4, 0x10101e5, 0x101026f, 0x7f04000d, 0x7f040021, 0x7f040023, 0x7f040031, 0x7f0400fb, 0x7f0401e8, 0x7f0401e9, 0x7f0402e0, 0x7f04034a, 0x7f04044b};
    public static final int[] ATTRS_86 = {0x10100ae, 0x101012c, 0x101012d, 0x101012e, 0x101012f, 0x1010130, 0x1010131, 0x7f04031b, 0x7f0403b5};
    public static final int[] ATTRS_87 = {0x7f0402b9, 0x7f0402ba, 0x7f0402bb, 0x7f0402bc, 0x7f0402bd, 0x7f0402be};
    public static final int[] ATTRS_88 = {0x7f040034, 0x7f04014b, 0x7f0402cd, 0x7f0402cf, 0x7f0402fb, 0x7f04045a};
    public static final int[] ATTRS_89 = {0x7f0402e2, 0x7f0402e5};
    public static final int[] ATTRS_90 = {0x7f040037, 0x7f04011f, 0x7f040222, 0x7f0402bf, 0x7f0402ce, 0x7f04034e};
    public static final int[] ATTRS_91 = {0x7f04012e, 0x7f040223};
    public static final int[] ATTRS_92 = {0x7f0403ec, 0x7f0403ed, 0x7f0403ee};
    public static final int[] ATTRS_93 = {0x1010155, 0x1010159, 0x10101a5, 0x7f04027e, 0x7f040342};
    public static final int[] ATTRS_94 = {0x7f04004d, 0x7f040161, 0x7f0401fa, 0x7f0401fb, 0x7f040200, 0x7f040201, 0x7f040205, 0x7f040206, 0x7f040207, 0x7f040213, 0x7f040214, 0x7f040215, 0x7f04021e, 0x7f0402b1};
    public static final int[] ATTRS_95 = {0x7f0401ce, 0x7f040203, 0x7f0402b2, 0x7f0402ec, 0x7f0402f2};
    public static final int[] ATTRS_96 = {0x10100b3, 0x10100d4, 0x10100dd, 0x101011f, 0x7f040067, 0x7f040143, 0x7f040144, 0x7f040156, 0x7f040161, 0x7f0401ce, 0x7f0401fb, 0x7f0401fd, 0x7f0401ff, 0x7f040200, 0x7f040201, 0x7f040202, 0x7f040207, 0x7f040208, 0x7f040209, 0x7f04020a, 0x7f04020b, 0x7f04020c, 0x7f04020d, 0x7f04020e, 0x7f040212, 0x7f040215, 0x7f040216, 0x7f0402b1, 0x7f040342, 0x7f040345, 0x7f0403b6, 0x7f0403b7, 0x7f0403b8, 0x7f0403b9, 0x7f04044c};
    public static final int[] ATTRS_97 = {0x7f0400b4, 0x7f0403eb};
    public static final int[] ATTRS_98 = {0x7f040148, 0x7f040149, 0x7f04014a, 0x7f040267, 0x7f0402a7, 0x7f0402ae, 0x7f0402d3, 0x7f0402dc, 0x7f0402e6, 0x7f04044d, 0x7f04044e, 0x7f04044f};
    public static final int[] ATTRS_99 = {0x1010176, 0x10102c9, 0x7f0402e9};
    public static final int[] ATTRS_100 = {0x7f0403aa};
    public static final int[] ATTRS_101 = {0x10100dc, 0x101031f, 0x7f040249, 0x7f0402ce, 0x7f04046a};
    /**
     * A one-element array whose id is also at position 1 of ATTRS_30.
     */
    public static final int[] ATTRS_102 = {0x7f04029e};
    public static final int[] ATTRS_103 = {0x7f0402b6, 0x7f040466};
    public static final int[] ATTRS_104 = {0x7f0402eb, 0x7f0402f1};
    public static final int[] ATTRS_105 = {0x10100c4, 0x10100eb, 0x10100f1, 0x7f040194, 0x7f040195, 0x7f040196, 0x7f040197, 0x7f040198, 0x7f040224, 0x7f04032d, 0x7f04035f, 0x7f0403a3};
    public static final int[] ATTRS_106 = {0x7f0401f5};
    public static final int[] ATTRS_107 = {0x7f040060};
    public static final int[] ATTRS_108 = {0x10100da, 0x101011f, 0x1010220, 0x1010264, 0x7f0400b9, 0x7f0400f4, 0x7f04012f, 0x7f0401cb, 0x7f0401ea, 0x7f040221, 0x7f040320, 0x7f040321, 0x7f040335, 0x7f040336, 0x7f0403ba, 0x7f0403c3, 0x7f04046b};
    public static final int[] ATTRS_109 = {0x7f04010d, 0x7f04010e, 0x7f04010f, 0x7f040110, 0x7f040111, 0x7f040113, 0x7f040114, 0x7f040115, 0x7f040116, 0x7f040117};
    public static final int[] ATTRS_110 = {0x7f040102, 0x7f040103, 0x7f040104, 0x7f040105, 0x7f040106, 0x7f040107, 0x7f040108, 0x7f040342, 0x7f040345, 0x7f0403b3, 0x7f0403b4};
    public static final int[] ATTRS_111 = {0x101000e, 0x1010024, 0x1010146, 0x10102de, 0x10102df, 0x7f0401cc, 0x7f0401cd, 0x7f04021c, 0x7f04021d, 0x7f040425, 0x7f040426, 0x7f040427, 0x7f040428, 0x7f040429, 0x7f04042d, 0x7f04042e, 0x7f04042f, 0x7f040433, 0x7f040451, 0x7f040452, 0x7f040453, 0x7f040455};
    public static final int[] ATTRS_112 = {0x7f04035b, 0x7f04035c, 0x7f04035d};
    public static final int[] ATTRS_113 = {0x101011f, 0x7f040022, 0x7f040035, 0x7f04004a, 0x7f04004d, 0x7f04004e, 0x7f040161, 0x7f0402a8};
    public static final int[] ATTRS_114 = {0x10100b2, 0x1010176, 0x101017b, 0x1010262, 0x7f04030b};
    public static final int[] ATTRS_115 = {0x10100d0, 0x7f0400f9};
    /**
     * This repeats ATTRS_8 element by element, but it is a distinct array object.
     */
    public static final int[] ATTRS_116 = {0x101011c, 0x1010194, 0x1010195, 0x1010196, 0x101030c, 0x101030d};
    /**
     * A one-element array. Its id is at position 1 of ATTRS_9 and at position 0 of ATTRS_10.
     */
    public static final int[] ATTRS_117 = {0x1010199};
    public static final int[] ATTRS_118 = {0x7f040130};
    public static final int[] ATTRS_119 = {0x1010124, 0x1010125, 0x1010142, 0x7f040350, 0x7f040367, 0x7f0403c7, 0x7f0403c8, 0x7f0403cc, 0x7f04042a, 0x7f04042b, 0x7f04042c, 0x7f040450, 0x7f040457, 0x7f040458};
    /**
     * A one-element array, so only position 0 is valid. This id sits at position 1 in ATTRS_78 and
     * at position 2 in ATTRS_76.
     */
    public static final int[] ATTRS_120 = {0x7f040464};
    public static final int[] ATTRS_121 = {0x1010002, 0x10100f2, 0x101014f};
    public static final int[] ATTRS_122 = {0x7f0403cf, 0x7f0403d0, 0x7f0403d1, 0x7f0403d2, 0x7f0403d3, 0x7f0403d4, 0x7f0403d5, 0x7f0403d6, 0x7f0403d7, 0x7f0403d8, 0x7f0403d9, 0x7f0403da, 0x7f0403db, 0x7f0403dc, 0x7f0403dd, 0x7f0403de, 0x7f0403df, 0x7f0403e0, 0x7f0403e1, 0x7f0403e2, 0x7f0403e3, 0x7f0403e4, 0x7f0403e6, 0x7f0403e8, 0x7f0403e9, 0x7f0403ea};
    /**
     * The first twelve ids are followed by the four that end ATTRS_17, so 0x7f0403ef is at
     * position 14 here and at position 20 there.
     */
    public static final int[] ATTRS_123 = {0x1010095, 0x1010096, 0x1010097, 0x1010098, 0x101009a, 0x101009b, 0x1010161, 0x1010162, 0x1010163, 0x1010164, 0x10103ac, 0x1010585, 0x7f0401ba, 0x7f0401c3, 0x7f0403ef, 0x7f040420};
    public static final int[] ATTRS_124 = {0x7f04041b};
    public static final int[] ATTRS_125 = {0x101000e, 0x101009a, 0x101011f, 0x101013f, 0x1010150, 0x1010157, 0x101015a, 0x7f04006b, 0x7f04006c, 0x7f04006d, 0x7f04006e, 0x7f04006f, 0x7f040070, 0x7f040071, 0x7f040072, 0x7f040073, 0x7f040074, 0x7f040075, 0x7f040118, 0x7f040119, 0x7f04011a, 0x7f04011b, 0x7f04011c, 0x7f04011d, 0x7f040169, 0x7f04016a, 0x7f04016b, 0x7f04016c, 0x7f04016d, 0x7f04016e, 0x7f040174, 0x7f040175, 0x7f040176, 0x7f040177, 0x7f040178, 0x7f040179, 0x7f04017a, 0x7f04017d, 0x7f0401d0, 0x7f0401d1, 0x7f0401d2, 0x7f0401d3, 0x7f0401d8, 0x7f0401d9, 0x7f0401da, 0x7f0401db, 0x7f0402f6, 0x7f0402f7, 0x7f0402f8, 0x7f0402f9, 0x7f0402fa, 0x7f040305, 0x7f040306, 0x7f040307, 0x7f040318, 0x7f040319, 0x7f04031a, 0x7f040342, 0x7f040345, 0x7f0403a5, 0x7f0403a6, 0x7f0403a7, 0x7f0403a8, 0x7f0403a9, 0x7f0403c0, 0x7f0403c1, 0x7f0403c2};
    public static final int[] ATTRS_126 = {0x1010034, 0x7f04016f, 0x7f040170};
    public static final int[] ATTRS_127 = {0x10100af, 0x1010140, 0x7f04007d, 0x7f0400c1, 0x7f0400c2, 0x7f0400fc, 0x7f0400fd, 0x7f0400fe, 0x7f0400ff, 0x7f040100, 0x7f040101, 0x7f04027a, 0x7f04027c, 0x7f0402a9, 0x7f0402b1, 0x7f0402d5, 0x7f0402d6, 0x7f04030b, 0x7f0403bb, 0x7f0403bd, 0x7f0403be, 0x7f040436, 0x7f04043a, 0x7f04043b, 0x7f04043c, 0x7f04043d, 0x7f04043e, 0x7f04043f, 0x7f040441, 0x7f040442};
    public static final int[] ATTRS_128 = {0x1010034, 0x1010098, 0x10100d5, 0x10100f6, 0x101013f, 0x1010140, 0x101014f, 0x7f04004d};
    /**
     * This array has eleven elements, valid positions 0 to 10. The same ids appear at positions 1
     * to 11 of ATTRS_58.
     */
    public static final int[] ATTRS_129 = {0x1010320, 0x1010321, 0x1010322, 0x1010323, 0x1010324, 0x1010325, 0x1010326, 0x1010327, 0x1010328, 0x10103fa, 0x1010440};
    public static final int[] ATTRS_130 = {0x10100d0, 0x7f040043, 0x7f0400f6, 0x7f0400f7, 0x7f04015b, 0x7f040223, 0x7f0402cb, 0x7f0402fb, 0x7f0403a4, 0x7f040459, 0x7f04045b};
    public static final int[] ATTRS_131 = {0x7f0400f9, 0x7f040329, 0x7f04032a, 0x7f04032b, 0x7f04032c};
    public static final int[] ATTRS_132 = {0x1010000, 0x10100da, 0x7f0402ed, 0x7f0402f0, 0x7f040422};
    public static final int[] ATTRS_133 = {0x10100d4, 0x7f04004d, 0x7f04004e};
    /**
     * A one-element array. Its id is the first element of ATTRS_35, ATTRS_36, ATTRS_38, ATTRS_63
     * and ATTRS_105.
     */
    public static final int[] ATTRS_134 = {0x10100c4};
    /**
     * The final array has three elements, positions 0 to 2. Its first id, 0x10100d0, is at
     * position 0 here and in ATTRS_9, ATTRS_115 and ATTRS_130, but at position 1 in ATTRS_35 and
     * ATTRS_52 and at position 2 in ATTRS_84 and ATTRS_85.
     */
    public static final int[] ATTRS_135 = {0x10100d0, 0x10100f2, 0x10100f3};
}
