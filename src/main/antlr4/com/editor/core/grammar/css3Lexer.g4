/*
 * CSS lexer for the editor. Rule order gives the 62 numbers the highlighter switches on; keywords
 * are case-insensitive. Comments and spaces go to the hidden channel.
 */
lexer grammar css3Lexer;

options { caseInsensitive = true; }

Comment          : '/*' .*? '*/' -> channel(HIDDEN) ;
Space            : [ \t\r\n\f]+ -> channel(HIDDEN) ;
Cdo              : '<!--' ;
Cdc              : '-->' ;
Includes         : '~=' ;
DashMatch        : '|=' ;
Hash             : '#' NameChar+ ;
Import           : '@import' ;
Page             : '@page' ;
Media            : '@media' ;
Namespace        : '@namespace' ;
Charset          : '@charset' ;
Important        : '!' [ \t\r\n\f]* 'important' ;
Percentage       : Num '%' ;
Uri              : 'url(' [ \t\r\n\f]* ( Str | UrlChar* ) [ \t\r\n\f]* ')' ;
UnicodeRange     : 'u+' [0-9a-f?]+ ( '-' [0-9a-f]+ )? ;
MediaOnly        : 'only' ;
Not              : 'not' ;
And              : 'and' ;
Dimension        : Num ( 'px' | 'cm' | 'mm' | 'q' | 'in' | 'pt' | 'pc' | 'em' | 'ex' | 'ch' | 'rem'
                       | 'vw' | 'vh' | 'vmin' | 'vmax' | 'deg' | 'rad' | 'grad' | 'turn' | 'ms'
                       | 's' | 'hz' | 'khz' | 'dpi' | 'dpcm' | 'dppx' | 'x' | 'fr' ) ;
UnknownDimension : Num Name ;
Plus             : '+' ;
Minus            : '-' ;
Greater          : '>' ;
Comma            : ',' ;
Tilde            : '~' ;
PseudoNot        : ':not(' ;
Number           : Num ;
String           : Str ;
PrefixMatch      : '^=' ;
SuffixMatch      : '$=' ;
SubstringMatch   : '*=' ;

// Punctuation
Semi             : ';' ;
OpenParen        : '(' ;
Colon            : ':' ;
CloseParen       : ')' ;
OpenBrace        : '{' ;
CloseBrace       : '}' ;
Star             : '*' ;
Pipe             : '|' ;
Dot              : '.' ;
Equals           : '=' ;
OpenBracket      : '[' ;
Slash            : '/' ;
Underscore       : '_' ;
At               : '@' ;
CloseBracket     : ']' ;

FontFace          : '@font-face' ;
Supports          : '@supports' ;
Or                : 'or' ;
Keyframes         : '@' ( '-' [a-z]+ '-' )? 'keyframes' ;
From              : 'from' ;
To                : 'to' ;
Calc              : 'calc(' ;
Viewport          : '@' ( '-' [a-z]+ '-' )? 'viewport' ;
CounterStyle      : '@counter-style' ;
FontFeatureValues : '@font-feature-values' ;
DxImageTransform  : 'progid:dximagetransform.microsoft.' Name '(' ;
Variable          : '--' NameChar+ ;
Var               : 'var(' ;
Ident             : Name ;
Function          : Name '(' ;

fragment Num      : [0-9]+ ( '.' [0-9]+ )? | '.' [0-9]+ ;
fragment Str      : '"' ( ~["\\\r\n] | '\\' . )* '"' | '\'' ( ~['\\\r\n] | '\\' . )* '\'' ;
fragment Name     : '-'? NameStart NameChar* ;
fragment NameStart: [_a-z] | ~[\u0000-\u007F] | '\\' ~[\r\n\f] ;
fragment NameChar : [_a-z0-9-] | ~[\u0000-\u007F] | '\\' ~[\r\n\f] ;
fragment UrlChar  : ~[ \t\r\n\f"'()\\] | '\\' . ;
