/*
 * Holds the fixed category table and the built-in term rows, and maps a category id to its display
 * label and emoji. Each CATS row is {id, label, emoji}, and label and emoji scan it in order, so
 * lookup results follow the id alone. The "custom" id has no CATS row and is answered by both
 * lookups before their scans. Each DATA row is a pipe-separated string in the order its comment
 * gives. Rows carry four to six fields: some end after the term, some have an empty negatives
 * field, and some carry a flag after an empty negatives field. Some negatives start with "^".
 */
package app.labelcheck;

/** The allergen term list: categories with their labels and emoji, plus the built-in term rows (DATA). */
final class Terms {

    // category order
    static final String[][] CATS = {
        {"gluten", "Gluten", "🌾"}, {"dairy", "Dairy", "🥛"}, {"nuts", "Tree nuts", "🌰"},
        {"peanut", "Peanuts", "🥜"}, {"msg", "Hidden MSG", "🧂"}, {"soy", "Soy", "🌱"},
        {"egg", "Egg", "🥚"}, {"fish", "Fish", "🐟"}, {"shellfish", "Shellfish", "🦐"},
        {"sesame", "Sesame", "⚪"}, {"celery", "Celery", "🥬"}, {"mustard", "Mustard", "🟡"},
        {"lupin", "Lupin", "🌸"}, {"sulphite", "Sulphites", "🍷"}
    };
    /**
     * The custom id is not in CATS, so label and emoji each test it explicitly before scanning; a
     * CATS row with this same id would never be reached by either lookup.
     */
    static final String CUSTOM_ID = "custom", CUSTOM_LABEL = "My words";

    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private Terms() {}

    /** Human label / glyph for a category id. */
    static String label(String id) {
        // This check must come first because CATS has no "custom" row; without it, label("custom")
        // would fall through to the fallback and return "custom" instead of "My words".
        if (CUSTOM_ID.equals(id)) return CUSTOM_LABEL;
        // Linear scan over CATS, returning column 1 of the first row whose id matches, for example
        // label("nuts") gives "Tree nuts". An unknown id is returned unchanged, so label("xyz")
        // gives "xyz". A null id fails both equals tests and comes back as null.
        for (String[] c : CATS) if (c[0].equals(id)) return c[1];
        return id;
    }
    /**
     * Emoji lookup with the same shape as label, but it reads column 2 of CATS and falls back to
     * an empty string rather than echoing the id.
     */
    static String emoji(String id) {
        // The custom category has no CATS row, so its star glyph is hard-coded here, ahead of the
        // scan.
        if (CUSTOM_ID.equals(id)) return "⭐";
        // The first matching row wins, for example emoji("peanut") gives "🥜" and emoji("sulphite")
        // gives "🍷". Ids compare with case-sensitive equals, so "Peanut" does not match.
        for (String[] c : CATS) if (c[0].equals(id)) return c[2];
        // Unknown ids and null both end here and get an empty string, so callers get no glyph
        // rather than the raw id that label would return.
        return "";
    }

    // built-in terms: cat|risk|mode|term|negatives(comma-separated)|flag
    static final String[] DATA = {
        "gluten|C|S|gluten", "gluten|C|S|vete|veteran,bovete", "gluten|C|S|wheat|buckwheat",
        "gluten|C|S|hvete|", "gluten|C|S|hvede|",
        "gluten|C|B|weizen", "gluten|C|B|vehna", "gluten|C|B|dinkel", "gluten|C|B|spelt", "gluten|C|B|kamut",
        "gluten|C|B|khorasan", "gluten|C|B|durum", "gluten|C|B|semolina", "gluten|C|B|semola",
        "gluten|C|B|mannagryn", "gluten|C|B|couscous", "gluten|C|B|kuskus", "gluten|C|B|bulgur",
        "gluten|C|B|seitan", "gluten|C|B|tritikale", "gluten|C|B|triticale", "gluten|C|B|farro",
        "gluten|C|B|einkorn", "gluten|C|B|emmer", "gluten|C|B|farina", "gluten|C|B|graham",
        "gluten|C|B|råg|ragu,ragout", "gluten|C|X|rye", "gluten|C|B|roggen", "gluten|C|B|ruis", "gluten|C|B|korn",
        "gluten|C|X|barley", "gluten|C|B|bygg", "gluten|C|B|byg", "gluten|C|B|gerste", "gluten|C|B|ohra",
        "gluten|C|B|malt|maltodextrin,maltitol,maltos,maltol", "gluten|C|B|brewer", "gluten|C|B|ölgäst",
        "gluten|C|X|öl", "gluten|C|X|beer", "gluten|C|B|brödsmul", "gluten|C|B|panko", "gluten|C|B|skorp|skorpion",
        "gluten|C|B|breadcrumb", "gluten|C|B|rusk", "gluten|C|B|crouton", "gluten|C|B|krutong",
        "gluten|M|B|havre", "gluten|M|B|oat", "gluten|M|B|hafer", "gluten|M|B|kaura", "gluten|M|X|pasta",
        "gluten|M|B|nudl", "gluten|M|X|noodles", "gluten|M|X|mjöl", "gluten|M|X|stärkelse",
        "gluten|M|P|modifierad stärkelse", "gluten|M|P|modified starch", "gluten|M|B|sojasås", "gluten|M|P|soy sauce",
        "dairy|C|S|mjölk|kokos,havre,soja,mandel,rismjölk,ärtmjölk,hasselnöt,cashew,mjölksyra", "dairy|C|S|melk|kokos,havre,soya,mandel,rismelk",
        "dairy|C|S|mælk|", "dairy|C|S|milk|coconut,oat,soy,almond,rice,cashew,hazelnut",
        "dairy|C|S|grädde|kokos,havre,soja,mandel", "dairy|C|S|fløte|", "dairy|C|S|fløde|",
        "dairy|C|X|cream|^ice", "dairy|C|X|sahne", "dairy|C|B|smör|smörgås,smörj", "dairy|C|B|smør|smörgås,smörj",
        "dairy|C|X|butter|^peanut,^cocoa,^cacao,^shea,^nut,^almond,^coconut,^mango", "dairy|C|X|ghee",
        "dairy|C|E|ost|kost,rost,post,frost,host,most,lost,fost,tost,jost,bost,dost,trost", "dairy|C|X|osten",
        "dairy|C|X|ostar", "dairy|C|X|ostpulver", "dairy|C|X|ostsmak", "dairy|C|X|ostkrydda", "dairy|C|S|cheese",
        "dairy|C|X|käse", "dairy|C|S|cheddar", "dairy|C|S|mozzarella", "dairy|C|S|parmesan", "dairy|C|S|parmigiano",
        "dairy|C|S|gouda", "dairy|C|S|edamer", "dairy|C|S|emmental", "dairy|C|S|gruyère", "dairy|C|X|brie",
        "dairy|C|S|camembert", "dairy|C|X|feta", "dairy|C|S|halloumi", "dairy|C|S|mascarpone", "dairy|C|S|ricotta",
        "dairy|C|S|gorgonzola", "dairy|C|S|roquefort", "dairy|C|S|pecorino", "dairy|C|S|havarti",
        "dairy|C|B|präst", "dairy|C|B|västerbotten", "dairy|C|B|herrgård", "dairy|C|B|kvarg",
        "dairy|C|B|keso", "dairy|C|B|kesella", "dairy|C|X|quark", "dairy|C|X|skyr", "dairy|C|B|yoghurt",
        "dairy|C|B|yogurt", "dairy|C|B|jogurt", "dairy|C|X|fil", "dairy|C|B|kefir", "dairy|C|B|gräddfil",
        "dairy|C|B|smetana", "dairy|C|P|crème fraîche", "dairy|C|B|laktalbumin", "dairy|C|B|lactalbumin",
        "dairy|C|B|laktoglobulin", "dairy|C|B|lactoglobulin", "dairy|C|X|curd", "dairy|C|B|laktos||L", "dairy|C|B|lactos||L",
        "dairy|C|B|laktose||L", "dairy|C|B|lactose||L", "dairy|C|S|mjölksocker||L", "dairy|C|B|vassle||L",
        "dairy|C|B|whey||L", "dairy|C|B|valle||L", "dairy|C|B|myse||L", "dairy|C|S|kasein||K", "dairy|C|S|casein||K",
        "nuts|C|S|hasselnöt", "nuts|C|S|valnöt", "nuts|C|S|cashew", "nuts|C|B|mandel", "nuts|C|B|pistage",
        "nuts|C|B|pistasch", "nuts|C|B|pekan", "nuts|C|S|paranöt", "nuts|C|B|macadamia", "nuts|C|X|nötter",
        "nuts|C|X|nuts", "nuts|C|X|nut|^peanut,^coconut,^pine", "nuts|C|X|nødder", "nuts|C|S|hazelnut",
        "nuts|C|S|walnut", "nuts|C|B|almond", "nuts|C|B|pistachio", "nuts|C|B|pecan", "nuts|C|B|marzipan",
        "nuts|C|B|nougat", "nuts|C|B|praline", "nuts|C|B|nötpasta", "nuts|C|B|nutella",
        "peanut|C|S|jordnöt", "peanut|C|B|peanut", "peanut|C|B|groundnut", "peanut|C|B|jordnød", "peanut|C|B|arachis",
        "msg|C|S|glutamat", "msg|C|S|glutamate", "msg|C|S|glutamic", "msg|C|X|msg", "msg|C|X|e620", "msg|C|X|e621",
        "msg|C|X|e622", "msg|C|X|e623", "msg|C|X|e624", "msg|C|X|e625", "msg|C|X|e627", "msg|C|X|e631", "msg|C|X|e635",
        "msg|C|S|jästextrakt", "msg|C|P|yeast extract", "msg|C|S|yeastextract", "msg|C|P|autolyserad jäst",
        "msg|C|P|autolysed yeast", "msg|C|P|autolyzed yeast", "msg|C|B|jästautolysat", "msg|C|P|hydrolyserat vegetabiliskt",
        "msg|C|P|hydrolysed vegetable", "msg|C|P|hydrolyzed vegetable", "msg|C|P|hydrolyserat protein",
        "msg|C|P|hydrolysed protein", "msg|C|P|hydrolyzed protein", "msg|C|B|proteinhydrolysat", "msg|C|P|protein hydrolysate",
        "msg|C|X|hvp", "msg|C|B|smakförstärkare", "msg|C|P|flavour enhancer", "msg|C|P|flavor enhancer",
        "msg|M|P|natural flavouring", "msg|M|P|natural flavour", "msg|M|P|natural flavor", "msg|M|P|naturlig arom",
        "msg|M|P|naturliga aromer", "msg|M|S|kryddextrakt", "msg|M|B|buljong", "msg|M|B|bouillon", "msg|M|X|broth",
        "msg|M|B|maltextrakt", "msg|M|P|malt extract", "msg|M|S|sojaprotein", "msg|M|P|soy protein",
        "msg|M|B|vassleprotein", "msg|M|P|whey protein", "msg|M|S|kaseinat", "msg|M|S|caseinate",
        "soy|C|B|soja", "soy|C|B|soya", "soy|C|B|soy", "soy|C|B|tofu", "soy|C|B|tempeh", "soy|C|B|miso", "soy|C|B|edamame",
        "soy|M|X|lecitin", "soy|M|X|lecithin", "soy|M|X|e322",
        "egg|C|B|ägg|aggreg,agglom", "egg|C|E|ägg", "egg|C|B|egg|eggplant", "egg|C|B|albumin", "egg|C|B|lysozym",
        "egg|C|B|majonn", "egg|C|B|mayonn",
        "fish|C|S|fisk", "fish|C|B|fish", "fish|C|B|ansjovis", "fish|C|B|anchov", "fish|C|X|lax", "fish|C|B|salmon",
        "fish|C|B|tuna", "fish|C|X|cod", "fish|C|B|torsk", "fish|C|B|haddock", "fish|C|B|surimi",
        "shellfish|C|B|skaldjur", "shellfish|C|X|räka", "shellfish|C|B|räkor", "shellfish|C|B|räk",
        "shellfish|C|B|krabb", "shellfish|C|B|hummer", "shellfish|C|X|kräftor", "shellfish|C|B|mussl",
        "shellfish|C|X|ostron", "shellfish|C|B|shrimp", "shellfish|C|B|prawn", "shellfish|C|B|crab",
        "shellfish|C|B|lobster", "shellfish|C|B|mussel", "shellfish|C|B|oyster", "shellfish|C|B|crayfish",
        "shellfish|C|B|scallop", "shellfish|C|B|squid", "shellfish|C|X|krill",
        "sesame|C|B|sesam", "sesame|C|B|tahini", "sesame|C|B|tahin", "celery|C|B|selleri", "celery|C|B|celery",
        "mustard|C|B|senap", "mustard|C|B|mustard", "mustard|C|B|senf", "lupin|C|B|lupin", "sulphite|C|B|sulfit",
        "sulphite|C|B|sulphite", "sulphite|C|B|svaveldioxid", "sulphite|C|P|sulphur dioxide", "sulphite|C|P|sulfur dioxide",
        "sulphite|C|X|e220", "sulphite|C|X|e221", "sulphite|C|X|e222", "sulphite|C|X|e223", "sulphite|C|X|e224",
        "sulphite|C|X|e225", "sulphite|C|X|e226", "sulphite|C|X|e227", "sulphite|C|X|e228"
    };

}
