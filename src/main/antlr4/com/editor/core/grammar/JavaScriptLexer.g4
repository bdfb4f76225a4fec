/*
 * JavaScript lexer for the editor. Rule order gives the 110 numbers the highlighter switches on:
 * 1-2 comments, 3 regular expressions, 4-11 punctuation, 12-53 operators, 54-60 literals,
 * 61-102 keywords, 103 Identifier, 104-105 strings, 106-109 hidden, 110 any other character
 * (ERROR channel).
 */
lexer grammar JavaScriptLexer;

channels { ERROR }

@members {
    // Type of the last token on the default channel; decides whether '/' starts a regex
    private int lastType = 0;

    @Override
    public Token nextToken() {
        Token token = super.nextToken();
        if (token.getChannel() == Token.DEFAULT_CHANNEL)
            lastType = token.getType();
        return token;
    }

    @Override
    public void reset() {
        lastType = 0;
        super.reset();
    }

    // After an operand a '/' divides; elsewhere it opens a regular expression
    private boolean regexPossible() {
        switch (lastType) {
            case Identifier:
            case NullLiteral:
            case BooleanLiteral:
            case This:
            case CloseBracket:
            case CloseParen:
            case DecimalLiteral:
            case HexIntegerLiteral:
            case OctalIntegerLiteral:
            case OctalIntegerLiteral2:
            case BinaryIntegerLiteral:
            case StringLiteral:
            case TemplateStringLiteral:
            case PlusPlus:
            case MinusMinus:
                return false;
            default:
                return true;
        }
    }
}

MultiLineComment         : '/*' .*? '*/' -> channel(HIDDEN) ;
SingleLineComment        : '//' ~[\r\n\u2028\u2029]* -> channel(HIDDEN) ;
RegularExpressionLiteral : { regexPossible() }? '/' RegexFirst RegexChar* '/' [\p{L}\p{Nd}$_]* ;

OpenBracket  : '[' ;
CloseBracket : ']' ;
OpenParen    : '(' ;
CloseParen   : ')' ;
OpenBrace    : '{' ;
CloseBrace   : '}' ;
SemiColon    : ';' ;
Comma        : ',' ;

Assign                     : '=' ;
QuestionMark               : '?' ;
Colon                      : ':' ;
Ellipsis                   : '...' ;
Dot                        : '.' ;
PlusPlus                   : '++' ;
MinusMinus                 : '--' ;
Plus                       : '+' ;
Minus                      : '-' ;
BitNot                     : '~' ;
Not                        : '!' ;
Multiply                   : '*' ;
Divide                     : '/' ;
Modulus                    : '%' ;
RightShiftArithmetic       : '>>' ;
LeftShiftArithmetic        : '<<' ;
RightShiftLogical          : '>>>' ;
LessThan                   : '<' ;
MoreThan                   : '>' ;
LessThanEquals             : '<=' ;
GreaterThanEquals          : '>=' ;
Equals_                    : '==' ;
NotEquals                  : '!=' ;
IdentityEquals             : '===' ;
IdentityNotEquals          : '!==' ;
BitAnd                     : '&' ;
BitXOr                     : '^' ;
BitOr                      : '|' ;
And                        : '&&' ;
Or                         : '||' ;
MultiplyAssign             : '*=' ;
DivideAssign               : '/=' ;
ModulusAssign              : '%=' ;
PlusAssign                 : '+=' ;
MinusAssign                : '-=' ;
LeftShiftArithmeticAssign  : '<<=' ;
RightShiftArithmeticAssign : '>>=' ;
RightShiftLogicalAssign    : '>>>=' ;
BitAndAssign               : '&=' ;
BitXorAssign               : '^=' ;
BitOrAssign                : '|=' ;
ARROW                      : '=>' ;

NullLiteral          : 'null' ;
BooleanLiteral       : 'true' | 'false' ;
DecimalLiteral       : ( Integer ( '.' [0-9]* )? | '.' [0-9]+ ) Exponent? ;
HexIntegerLiteral    : '0' [xX] [0-9a-fA-F]+ 'n'? ;
OctalIntegerLiteral  : '0' [0-7]+ ;
OctalIntegerLiteral2 : '0' [oO] [0-7]+ 'n'? ;
BinaryIntegerLiteral : '0' [bB] [01]+ 'n'? ;

Break      : 'break' ;
Do         : 'do' ;
Instanceof : 'instanceof' ;
Typeof     : 'typeof' ;
Case       : 'case' ;
Else       : 'else' ;
New        : 'new' ;
Var        : 'var' ;
Catch      : 'catch' ;
Finally    : 'finally' ;
Return     : 'return' ;
Void       : 'void' ;
Continue   : 'continue' ;
For        : 'for' ;
Switch     : 'switch' ;
While      : 'while' ;
Debugger   : 'debugger' ;
Function   : 'function' ;
This       : 'this' ;
With       : 'with' ;
Default    : 'default' ;
If         : 'if' ;
Throw      : 'throw' ;
Delete     : 'delete' ;
In         : 'in' ;
Try        : 'try' ;
Class      : 'class' ;
Enum       : 'enum' ;
Extends    : 'extends' ;
Super      : 'super' ;
Const      : 'const' ;
Export     : 'export' ;
Import     : 'import' ;
Implements : 'implements' ;
Let        : 'let' ;
Private    : 'private' ;
Public     : 'public' ;
Interface  : 'interface' ;
Package    : 'package' ;
Protected  : 'protected' ;
Static     : 'static' ;
Yield      : 'yield' ;

Identifier            : [\p{L}$_] [\p{L}\p{Nd}$_\u200C\u200D]* ;
StringLiteral         : '"' ( ~["\\\r\n] | Escape )* '"' | '\'' ( ~['\\\r\n] | Escape )* '\'' ;
TemplateStringLiteral : '`' ( ~[`\\] | '\\' . )* '`' ;

WhiteSpaces         : [\t\u000B\u000C \u00A0\uFEFF]+ -> channel(HIDDEN) ;
LineTerminator      : [\r\n\u2028\u2029] -> channel(HIDDEN) ;
HtmlComment         : '<!--' .*? '-->' -> channel(HIDDEN) ;
CDataComment        : '<![CDATA[' .*? ']]>' -> channel(HIDDEN) ;
UnexpectedCharacter : . -> channel(ERROR) ;

fragment Integer    : '0' | [1-9] [0-9_]* 'n'? ;
fragment Exponent   : [eE] [+-]? [0-9]+ ;
fragment Escape     : '\\' ( ~[\r\n] | '\r'? '\n' ) ;
fragment RegexFirst : ~[*\r\n\\/[] | RegexEscape | RegexClass ;
fragment RegexChar  : ~[\r\n\\/[] | RegexEscape | RegexClass ;
fragment RegexEscape: '\\' ~[\r\n] ;
fragment RegexClass : '[' ( ~[\]\r\n\\] | RegexEscape )* ']' ;
