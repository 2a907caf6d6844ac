package com.raldanor.server.processor.commands.listspoolers;

import com.raldanor.common.service.Spooler;
import com.raldanor.server.spoolers.SpoolerPredicates;

import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * This class builds a specific predicate used for the filtering process on spoolers
 */
public class SpoolerPredicateBuilder {

    private static final Predicate<Spooler> FALSE = spooler -> false;

    private static final String METADATA = "metadata.";
    private static final String NOT_EQUALS = "!=";
    private static final String EQUALS = "=";
    private static final String IS_ACCESSIBLE_BY = "isAccessibleBy";


    /**
     * This method parses a query and returns a specific predicate
     * @param query String that represent a query
     * @return a predicate that filters spoolers
     */
    public static Predicate<Spooler> toPredicate(final String query){
        // A null or empty query matches no spooler at all, rather than every spooler.
        if (query == null || query.isEmpty()) {
            return FALSE;
        }

        // conditions are all joined by "or" if the query contains any "or", otherwise by "and"
        Stream<Predicate<Spooler>> predicateStream = Stream.of(query.split("\\s+(?i)(and|or)\\s+"))
                .map(SpoolerPredicateBuilder::parseCondition);

        if(query.toLowerCase().contains(" or ")){
            return predicateStream.reduce(Predicate::or).orElse(x -> false);
        }
        return predicateStream.reduce(Predicate::and).orElse(x -> true);
    }


    //single condition parser
    private static Predicate<Spooler> parseCondition(final String condition){

        // != is listed before = in the alternation. Otherwise "a!=b" would be split at '=' and
        // leave "a!" as the field.
        String[] parts = condition.split("\\s*(!=|=)\\s*");
        String field = parts[0].trim();
        // The operator is taken from the whole condition, so any "!=" in it makes the condition a
        // negation.
        String operator = condition.contains(NOT_EQUALS) ? NOT_EQUALS : EQUALS;
        // Single and double quotes are stripped anywhere in the value, so 'x', "x" and x all
        // compare as x.
        String value = parts[1].replaceAll("'","").replaceAll("\"","").trim();

        Predicate<Spooler> predicate = createPredicate(field, value);
        return applyOperator(predicate, operator);
    }

    /**
     * "metadata.NAME" tests the metadata entry NAME and "isAccessibleBy" tests access. Any other
     * field yields FALSE, which "!=" turns into a match on every spooler.
     */
    private static Predicate<Spooler> createPredicate(String field, String value){
        if (field.startsWith(METADATA)){
            field = field.substring(METADATA.length());
            return SpoolerPredicates.hasMetadata(field, value);
        }

        if(field.equals(IS_ACCESSIBLE_BY)){
            return SpoolerPredicates.isAccessibleBy(value);
        }
        return FALSE;
    }


    private static Predicate<Spooler> applyOperator(Predicate<Spooler> predicate, String operator){
        if(operator.equals(EQUALS))
            return predicate;
        return predicate.negate();
    }


}
