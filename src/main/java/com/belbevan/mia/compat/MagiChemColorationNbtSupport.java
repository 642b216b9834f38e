/*
 * Attaches optional NBT predicates and NBT-preservation flags to coloration recipes, stored per
 * recipe instance in a shared synchronized weak map. readJson parses and validates the extra
 * fields, and stores a RecipeData only when a recipe actually uses them. writeNetwork and
 * readNetwork carry the same data to clients, so lookups must use the recipe instance that
 * readNetwork filled. findRecipe picks the most specific recipe for an input, match decides which
 * stored state the input corresponds to, and createResult builds the output, optionally keeping
 * the input's tag while swapping the keys the source state required for those the target declares.
 * Recipes without stored data fall back to item-only matching and their plain outputs.
 */
package com.belbevan.mia.compat;

import com.aranaira.magichem.MagiChemMod;
import com.aranaira.magichem.recipe.ColorationRecipe;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public final class MagiChemColorationNbtSupport {
	private static final String NBT_KEY = "nbt";
	private static final String PRESERVE_KEY = "preserve_nbt";
	/**
	 * Weak keys let an entry disappear once its recipe object is no longer referenced; the
	 * synchronized wrapper covers single calls only, not check-then-act sequences.
	 */
	private static final Map<ColorationRecipe, RecipeData> DATA = Collections.synchronizedMap(
			new WeakHashMap<>()
	);
	/**
	 * Item-plus-tag keys already logged by findRecipe, so each ambiguous input is reported once
	 * per run.
	 */
	private static final Set<String> REPORTED_AMBIGUITIES = Collections.synchronizedSet(new HashSet<>());

	/**
	 * The stack serves both as the input predicate (item plus optional required tag) and as the
	 * output template; color is null only for the colorless default.
	 */
	private record State(ItemStack stack, boolean preserve, @Nullable DyeColor color) {}

	private record RecipeData(State colorless, EnumMap<DyeColor, State> colored) {}

	/**
	 * specificity is the leaf-key count of the largest matching predicate tag; 0 means the match
	 * was by item alone.
	 */
	private record Match(List<State> states, int specificity) {}

	private record Candidate(ColorationRecipe recipe, int specificity, boolean enhanced) {}

	private MagiChemColorationNbtSupport() {
	}

	/**
	 * Reads the recipe's existing colorless default and colored outputs, so it must run after the
	 * base recipe has been built from the same JSON.
	 */
	public static void readJson(ColorationRecipe recipe, JsonObject json, ResourceLocation recipeId) {
		JsonObject colorlessJson = GsonHelper.m_13930_(json, "colorless_default");
		JsonArray outputsJson = GsonHelper.m_13933_(json, "outputs");
		// Scans the top level, the colorless default and every output for the new keys; a recipe
		// using none leaves DATA untouched and keeps legacy behavior.
		boolean enhanced = json.has(PRESERVE_KEY) || colorlessJson.has(NBT_KEY);
		for (JsonElement outputElement : outputsJson) {
			JsonObject outputJson = outputElement.getAsJsonObject();
			enhanced |= outputJson.has(NBT_KEY) || outputJson.has(PRESERVE_KEY);
		}
		if (!enhanced) {
			return;
		}

		// The colorless default takes its preserve flag from the top-level value, so declaring its
		// own is an error.
		if (colorlessJson.has(PRESERVE_KEY)) {
			throw error(recipeId, "colorless_default cannot define " + PRESERVE_KEY);
		}
		// The top-level preserve_nbt defaults to false and becomes the fallback for every output
		// that omits its own flag.
		boolean defaultPreserve = readBoolean(json, PRESERVE_KEY, false, recipeId);
		State colorless = new State(
				applyNbt(recipe.getColorlessDefault(), colorlessJson, recipeId),
				defaultPreserve,
				null
		);
		EnumMap<DyeColor, State> colored = new EnumMap<>(DyeColor.class);
		Map<DyeColor, ItemStack> recipeOutputs = recipe.getResultsAsMap(false);
		for (JsonElement outputElement : outputsJson) {
			JsonObject outputJson = outputElement.getAsJsonObject();
			String colorName = GsonHelper.m_13906_(outputJson, "color");
			// Unknown names come back as null here and fail the whole recipe rather than being
			// skipped.
			DyeColor color = DyeColor.m_41057_(colorName, null);
			if (color == null) {
				throw error(recipeId, "unknown color '" + colorName + "'");
			}
			if (colored.containsKey(color)) {
				throw error(recipeId, "color '" + colorName + "' is declared more than once");
			}
			// Each JSON output must match a non-empty output the recipe already has for that
			// color; the JSON only adds a tag and a flag to it.
			ItemStack template = recipeOutputs.get(color);
			if (template == null || template.m_41619_()) {
				throw error(recipeId, "color '" + colorName + "' has no valid output item");
			}
			boolean preserve = readBoolean(outputJson, PRESERVE_KEY, defaultPreserve, recipeId);
			colored.put(color, new State(
					applyNbt(template.m_41777_(), outputJson, recipeId),
					preserve,
					color
			));
		}

		RecipeData data = new RecipeData(colorless, colored);
		// Validation runs before storing, so an invalid recipe throws and leaves no partial entry
		// in DATA.
		validate(data, recipeId);
		DATA.put(recipe, data);
	}

	/**
	 * Writes one compound for every recipe, plain ones included, so readNetwork always reads
	 * exactly one tag; enhanced=false tells the client to store nothing.
	 */
	public static void writeNetwork(FriendlyByteBuf buffer, ColorationRecipe recipe) {
		RecipeData data = DATA.get(recipe);
		CompoundTag root = new CompoundTag();
		root.m_128379_("enhanced", data != null);
		if (data != null) {
			root.m_128365_("colorless", saveState(data.colorless));
			CompoundTag outputs = new CompoundTag();
			for (var entry : data.colored.entrySet()) {
				// Outputs are keyed by the color's name string, which readNetwork looks up for
				// each DyeColor.
				outputs.m_128365_(entry.getKey().m_41065_(), saveState(entry.getValue()));
			}
			root.m_128365_("outputs", outputs);
		}
		buffer.m_130079_(root);
	}

	public static void readNetwork(FriendlyByteBuf buffer, ColorationRecipe recipe) {
		CompoundTag root = buffer.m_130260_();
		// A missing tag or enhanced=false marks a plain recipe, so no entry is added.
		if (root == null || !root.m_128471_("enhanced")) {
			return;
		}
		State colorless = loadState(root.m_128469_("colorless"), null);
		EnumMap<DyeColor, State> colored = new EnumMap<>(DyeColor.class);
		CompoundTag outputs = root.m_128469_("outputs");
		// Checking each color for a compound entry rebuilds only the colors the server sent.
		for (DyeColor color : DyeColor.values()) {
			// 10 is the compound tag type id
			if (outputs.m_128425_(color.m_41065_(), 10)) {
				colored.put(color, loadState(outputs.m_128469_(color.m_41065_()), color));
			}
		}
		DATA.put(recipe, new RecipeData(colorless, colored));
	}

	public static boolean isEnhanced(@Nullable ColorationRecipe recipe) {
		return recipe != null && DATA.containsKey(recipe);
	}

	/**
	 * True when at least one loaded coloration recipe has stored data.
	 */
	public static boolean hasEnhancedRecipes(Level level) {
		return level.m_7465_()
				.m_44013_(ColorationRecipe.Type.INSTANCE)
				.stream()
				.anyMatch(DATA::containsKey);
	}

	/**
	 * Returns null when no recipe fits, on a tie, and also whenever no recipe in the level is
	 * enhanced, so callers can fall back to their own lookup. A null forVariegator skips the
	 * device filter; TRUE keeps only recipes valid on the variegator, FALSE only those valid on
	 * the cauldron.
	 */
	@Nullable
	public static ColorationRecipe findRecipe(Level level, ItemStack input, @Nullable Boolean forVariegator) {
		List<ColorationRecipe> recipes = level.m_7465_().m_44013_(ColorationRecipe.Type.INSTANCE);
		boolean hasEnhancedRecipe = recipes.stream().anyMatch(DATA::containsKey);
		if (!hasEnhancedRecipe) {
			return null;
		}

		Candidate best = null;
		boolean tied = false;
		for (ColorationRecipe recipe : recipes) {
			if ((Boolean.TRUE.equals(forVariegator) && !recipe.isValidOnVariegator())
					|| (Boolean.FALSE.equals(forVariegator) && !recipe.isValidOnCauldron())) {
				continue;
			}
			Match match = match(recipe, input);
			if (match == null) {
				continue;
			}
			Candidate candidate = new Candidate(recipe, match.specificity, DATA.containsKey(recipe));
			// A strictly higher score replaces the best and clears any earlier tie.
			if (best == null || candidate.specificity > best.specificity) {
				best = candidate;
				tied = false;
			} else if (candidate.specificity == best.specificity && (candidate.enhanced || best.enhanced)) {
				tied = true;
			}
		}
		if (best == null) {
			return null;
		}
		if (tied) {
			// Combining the item with its tag text reports the same item with different tags
			// separately.
			String key = input.m_41720_().toString() + ":" + input.m_41783_();
			if (REPORTED_AMBIGUITIES.add(key)) {
				MagiChemMod.LOGGER.error("Ambiguous NBT-aware coloration recipes for input {}", input);
			}
			return null;
		}
		return best.recipe;
	}

	/**
	 * A null targetColor asks for the colorless output. Plain recipes return their stored output
	 * without tag handling; enhanced ones return null when the input matches no state or the
	 * target color is not declared.
	 */
	@Nullable
	public static ItemStack createResult(ColorationRecipe recipe, ItemStack input, @Nullable DyeColor targetColor) {
		RecipeData data = DATA.get(recipe);
		if (data == null) {
			ItemStack legacy = targetColor == null
					? recipe.getColorlessDefault()
					: recipe.getResultsAsMap(false).get(targetColor);
			return legacy == null ? null : legacy.m_41777_();
		}

		Match source = match(data, input);
		if (source == null) {
			return null;
		}
		State target = targetColor == null ? data.colorless : data.colored.get(targetColor);
		if (target == null) {
			return null;
		}
		boolean preserve = target.preserve;
		// When the colorless default has the same predicate as a colored state, removing color
		// uses that colored state's preserve flag instead of the top-level default.
		DyeColor alias = findColorlessAlias(data);
		if (targetColor == null && alias != null) {
			preserve = data.colored.get(alias).preserve;
		}
		ItemStack result = target.stack.m_41777_();
		if (!preserve) {
			return result;
		}

		// Starts from the input's tag, or an empty one, strips every key the matched source states
		// required, then merges in the target's declared keys. Example: input {Color:1,Name:x},
		// source requires {Color:1}, target declares {Color:2}; the result is {Name:x,Color:2}.
		CompoundTag merged = input.m_41783_() == null ? new CompoundTag() : input.m_41783_().m_6426_();
		for (State sourceState : source.states) {
			removeDeclared(merged, normalizedTag(sourceState.stack));
		}
		CompoundTag targetNbt = normalizedTag(target.stack);
		if (targetNbt != null) {
			mergeDeclared(merged, targetNbt);
		}
		// An empty merge leaves the result with no tag, the same form that normalizedTag gives
		// empty templates.
		result.m_41751_(merged.m_128456_() ? null : merged);
		return result;
	}

	/** Creates a result for the colored output whose predicate equals the given template. */
	@Nullable
	public static ItemStack createResultForTemplate(ColorationRecipe recipe, ItemStack input, ItemStack targetTemplate, ItemStack baseResult) {
		// Plain recipes get baseResult back unchanged; an enhanced recipe with no colored state
		// whose predicate equals the template returns null.
		RecipeData data = DATA.get(recipe);
		if (data == null) {
			return baseResult;
		}
		for (var entry : data.colored.entrySet()) {
			if (samePredicate(entry.getValue().stack, targetTemplate)) {
				return createResult(recipe, input, entry.getKey());
			}
		}
		return null;
	}

	public static boolean isNoOp(ItemStack input, ItemStack result) {
		// A result of count 1 that ItemStack.m_150942_ reports as matching the input means
		// coloring would change nothing.
		return result.m_41613_() == 1 && ItemStack.m_150942_(input, result);
	}

	@Nullable
	public static DyeColor getColorlessAlias(ColorationRecipe recipe) {
		RecipeData data = DATA.get(recipe);
		return data == null ? null : findColorlessAlias(data);
	}

	/** Returns the display stack for the given color, with its declared NBT when enhanced. */
	public static ItemStack getDisplayStack(ColorationRecipe recipe, @Nullable DyeColor color) {
		RecipeData data = DATA.get(recipe);
		if (data == null) {
			ItemStack stack = color == null
					? recipe.getColorlessDefault()
					: recipe.getResultsAsMap(false).get(color);
			// Missing outputs produce the empty stack constant, not null.
			return stack == null ? ItemStack.f_41583_ : stack.m_41777_();
		}
		State state = color == null ? data.colorless : data.colored.get(color);
		return state == null ? ItemStack.f_41583_ : state.stack.m_41777_();
	}

	/**
	 * Plain recipes match by item alone, checking the colorless default first and then the colored
	 * outputs in map order, always at score 0 with preserve off.
	 */
	@Nullable
	private static Match match(ColorationRecipe recipe, ItemStack input) {
		RecipeData data = DATA.get(recipe);
		if (data != null) {
			return match(data, input);
		}
		if (recipe.getColorlessDefault().m_41720_() == input.m_41720_()) {
			return new Match(List.of(new State(recipe.getColorlessDefault(), false, null)), 0);
		}
		for (var entry : recipe.getResultsAsMap(false).entrySet()) {
			if (entry.getValue().m_41720_() == input.m_41720_()) {
				return new Match(List.of(new State(entry.getValue(), false, entry.getKey())), 0);
			}
		}
		return null;
	}

	/**
	 * Colored states with a tag predicate win: every one that matches is returned together, scored
	 * by the largest predicate. Only if none matched is an item-only colored state used (the last
	 * such one iterated), and the colorless default is tried last.
	 */
	@Nullable
	private static Match match(RecipeData data, ItemStack input) {
		List<State> qualifiedMatches = new ArrayList<>();
		State unqualifiedMatch = null;
		int maximumSpecificity = 0;
		for (State state : data.colored.values()) {
			if (matches(state.stack, input)) {
				CompoundTag predicate = normalizedTag(state.stack);
				if (predicate == null) {
					unqualifiedMatch = state;
				} else {
					qualifiedMatches.add(state);
					maximumSpecificity = Math.max(maximumSpecificity, specificity(predicate));
				}
			}
		}
		if (!qualifiedMatches.isEmpty()) {
			return new Match(List.copyOf(qualifiedMatches), maximumSpecificity);
		}
		if (unqualifiedMatch != null) {
			return new Match(List.of(unqualifiedMatch), 0);
		}
		if (matches(data.colorless.stack, input)) {
			// The colorless default is scored by its own predicate, so a tagged colorless match
			// can outrank other recipes.
			return new Match(List.of(data.colorless), specificity(normalizedTag(data.colorless.stack)));
		}
		return null;
	}

	private static boolean matches(ItemStack predicate, ItemStack input) {
		if (predicate.m_41720_() != input.m_41720_()) {
			return false;
		}
		CompoundTag required = normalizedTag(predicate);
		// A predicate with no tag accepts any input tag; otherwise the input's tag is checked
		// against the required one by NbtUtils.m_129235_ with its flag set to true.
		return required == null || NbtUtils.m_129235_(required, input.m_41783_(), true);
	}

	private static void validate(RecipeData data, ResourceLocation recipeId) {
		List<State> colored = new ArrayList<>(data.colored.values());
		// Any two colored states with the same item and predicate tag are rejected, since match
		// could not tell them apart.
		for (int i = 0; i < colored.size(); i++) {
			for (int j = i + 1; j < colored.size(); j++) {
				State left = colored.get(i);
				State right = colored.get(j);
				if (samePredicate(left.stack, right.stack)) {
					throw error(recipeId, "colored states '" + left.color.m_41065_()
							+ "' and '" + right.color.m_41065_() + "' have identical input predicates");
				}
			}
		}
		// One colorless alias is allowed and found later by findColorlessAlias; more than one
		// would make its preserve choice ambiguous.
		int exactColorlessAliases = 0;
		for (State state : colored) {
			if (samePredicate(data.colorless.stack, state.stack)) {
				exactColorlessAliases++;
			}
		}
		if (exactColorlessAliases > 1) {
			throw error(recipeId, "colorless_default aliases more than one colored state");
		}
	}

	@Nullable
	private static DyeColor findColorlessAlias(RecipeData data) {
		for (var entry : data.colored.entrySet()) {
			if (samePredicate(data.colorless.stack, entry.getValue().stack)) {
				return entry.getKey();
			}
		}
		return null;
	}

	private static boolean samePredicate(ItemStack left, ItemStack right) {
		return left.m_41720_() == right.m_41720_()
				&& Objects.equals(normalizedTag(left), normalizedTag(right));
	}

	/**
	 * Counts leaf entries, recursing into nested compounds, while lists and scalars count as one
	 * each. Example: {display:{Name:a,Lore:[b]},Color:3} scores 3.
	 */
	private static int specificity(@Nullable CompoundTag tag) {
		if (tag == null) {
			return 0;
		}
		int count = 0;
		for (String key : tag.m_128431_()) {
			Tag value = tag.m_128423_(key);
			count += value instanceof CompoundTag compound ? specificity(compound) : 1;
		}
		return count;
	}

	/**
	 * Deletes each declared key from the target; matching compounds and lists are pruned
	 * recursively and their key is dropped once nothing remains, while any other pairing drops the
	 * whole key regardless of value.
	 */
	private static void removeDeclared(CompoundTag target, @Nullable CompoundTag declared) {
		if (declared == null) {
			return;
		}
		for (String key : declared.m_128431_()) {
			Tag declaration = declared.m_128423_(key);
			Tag existing = target.m_128423_(key);
			if (declaration instanceof CompoundTag declarationCompound
					&& existing instanceof CompoundTag existingCompound) {
				removeDeclared(existingCompound, declarationCompound);
				if (existingCompound.m_128456_()) {
					target.m_128473_(key);
				}
			} else if (declaration instanceof ListTag declarationList
					&& existing instanceof ListTag existingList) {
				removeDeclared(existingList, declarationList);
				if (existingList.isEmpty()) {
					target.m_128473_(key);
				}
			} else {
				target.m_128473_(key);
			}
		}
	}

	/** Removes every target value that a declared value matches. */
	private static void removeDeclared(ListTag target, ListTag declared) {
		for (Tag declaration : declared) {
			for (int i = target.size() - 1; i >= 0; i--) {
				if (NbtUtils.m_129235_(declaration, target.get(i), true)) {
					target.remove(i);
				}
			}
		}
	}

	/**
	 * Compounds merge recursively, and lists whose element types agree (or where either list is
	 * empty) gain the missing items; any other declared value replaces the existing one.
	 */
	private static void mergeDeclared(CompoundTag target, CompoundTag declared) {
		for (String key : declared.m_128431_()) {
			Tag addition = declared.m_128423_(key);
			Tag existing = target.m_128423_(key);
			if (addition instanceof CompoundTag additionCompound
					&& existing instanceof CompoundTag existingCompound) {
				mergeDeclared(existingCompound, additionCompound);
			} else if (addition instanceof ListTag additionList
					&& existing instanceof ListTag existingList
					&& (existingList.isEmpty()
							|| additionList.isEmpty()
							|| existingList.m_7264_() == additionList.m_7264_())) {
				mergeDeclared(existingList, additionList);
			} else if (addition != null) {
				target.m_128365_(key, addition.m_6426_());
			}
		}
	}

	/** Adds only missing list values, keeping the existing ones. */
	private static void mergeDeclared(ListTag target, ListTag declared) {
		for (Tag addition : declared) {
			boolean alreadyPresent = false;
			for (Tag existing : target) {
				if (Objects.equals(existing, addition)) {
					alreadyPresent = true;
					break;
				}
			}
			if (!alreadyPresent) {
				target.add(addition.m_6426_());
			}
		}
	}

	/**
	 * Only a string value is accepted; its parsed tag replaces the stack's tag, and a parse
	 * failure becomes a recipe error naming the recipe.
	 */
	private static ItemStack applyNbt(ItemStack stack, JsonObject json, ResourceLocation recipeId) {
		if (!json.has(NBT_KEY)) {
			return stack;
		}
		JsonElement element = json.get(NBT_KEY);
		if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
			throw error(recipeId, NBT_KEY + " must be an SNBT string");
		}
		try {
			stack.m_41751_(TagParser.m_129359_(element.getAsString()));
		} catch (CommandSyntaxException exception) {
			throw error(recipeId, "invalid SNBT: " + exception.getMessage());
		}
		return stack;
	}

	private static boolean readBoolean(
			JsonObject json,
			String key,
			boolean fallback,
			ResourceLocation recipeId
	) {
		if (!json.has(key)) {
			return fallback;
		}
		JsonElement element = json.get(key);
		if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
			throw error(recipeId, key + " must be a boolean");
		}
		return element.getAsBoolean();
	}

	@Nullable
	private static CompoundTag normalizedTag(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		// Absent and empty tags are treated alike, so predicates and equality checks see a single
		// form.
		return tag == null || tag.m_128456_() ? null : tag;
	}

	private static CompoundTag saveState(State state) {
		CompoundTag tag = new CompoundTag();
		// Color is not written; readNetwork restores it from the key each state is stored under.
		tag.m_128365_("stack", state.stack.m_41739_(new CompoundTag()));
		tag.m_128379_("preserve", state.preserve);
		return tag;
	}

	private static State loadState(CompoundTag tag, @Nullable DyeColor color) {
		return new State(
				ItemStack.m_41712_(tag.m_128469_("stack")),
				tag.m_128471_("preserve"),
				color
		);
	}

	/**
	 * Returned rather than thrown, so callers write throw error(...) and the compiler sees that
	 * branch end.
	 */
	private static JsonSyntaxException error(ResourceLocation recipeId, String message) {
		return new JsonSyntaxException(
				"Invalid NBT-aware coloration recipe '" + recipeId + "': " + message
		);
	}
}
